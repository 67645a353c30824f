/*
 * Shows ContactDetail records as call-list rows. Each row has a name with the domain stripped, a
 * number or an online status, a remote or letter avatar, an IP phone button and a highlight frame.
 * The caller's list is kept and changed in place by clearItems and addItems. Besides the list, a
 * bind reads only highlightedPhone, which setHighlightedContact moves while notifying the affected
 * rows. The row, the call button and the IP phone button all report to the same listener, which
 * tells them apart by the view it receives.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fpt.radvideovoicecall.v5.R;

import data.ContactDetail;

import util.CallState;
import util.CallUtils;
import util.JsonUtils;

import java.util.ArrayList;

/**
 * Builds each row from ContactDetail fields. emailAddress keys the avatar and the highlight, and
 * lastAccess with timeNow drives the online state.
 */
public final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the emailAddress of the highlighted row, and empty means no highlight. It starts as an
     * empty string because setHighlightedContact calls equals on it.
     */
    private String highlightedPhone;
    private ContactViewHolder.OnItemClickListener listener;
    private Context context;
    private ArrayList<ContactDetail> items;
    private ColorGenerator colorGenerator;
    /**
     * 45dp converted to pixels for the screen density, for example 90 px at density 2.0. Remote
     * avatars are decoded at this square size.
     */
    private int avatarSize;

    public ContactAdapter(Context context, ArrayList<ContactDetail> items, ContactViewHolder.OnItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        highlightedPhone = "";
        colorGenerator = ColorGenerator.create(CallState.colorPalette);
        avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(itemView, listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ContactViewHolder viewHolder = (ContactViewHolder) holder;
        ContactDetail contact = items.get(position);
        // The stripped name drives the shown name, the avatar letter and the avatar color. An
        // empty result shows the unknown-contact text and the letter U.
        String displayName = JsonUtils.stripDomain(contact.userName);
        String phoneNumber = contact.numberRegistered;
        String ipPhone = contact.ipPhone;

        if (!TextUtils.isEmpty(displayName)) {
            viewHolder.nameView.setText(displayName);
        } else {
            viewHolder.nameView.setText(context.getString(R.string.contact_unknown));
        }
        viewHolder.numberView.setText(phoneNumber);

        if (!TextUtils.isEmpty(ipPhone)) {
            // The IP phone button shows only when ipPhone is non-empty. Both branches set
            // visibility, for recycled rows.
            ((View) viewHolder.ipButton.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) viewHolder.ipButton.getParent()).setVisibility(View.GONE);
        }

        String avatarLetter = TextUtils.isEmpty(displayName) ? "U" : displayName.substring(0, 1);
        avatarLetter = avatarLetter.toUpperCase();
        int color = colorGenerator.getColor(displayName);
        TextDrawable drawable = TextDrawable.builder().buildRound(avatarLetter, color);
        // With no emailAddress the letter avatar is set directly. Otherwise the remote image is
        // loaded by emailAddress.
        if (!TextUtils.isEmpty(contact.emailAddress)) {
            // The letter drawable built above is both the placeholder and the error image, so a
            // row whose image is missing or fails to load still shows the letter avatar.
            String avatarUrl = "http://203.0.113.10/img_fcall/" + contact.emailAddress + ".png.png";
            // The signature changes every minute so the avatar is reloaded at most once a minute
            Glide.with(context)
                    .load(avatarUrl)
                    .asBitmap()
                    .signature(new StringSignature("" + System.currentTimeMillis() / (60 * 1000L)))
                    .placeholder(drawable)
                    .error(drawable)
                    .override(avatarSize, avatarSize)
                    .dontAnimate()
                    .into(new BitmapImageViewTarget(viewHolder.avatarView) {

                        // Without this override Glide would set the square bitmap. Wrapping it in
                        // a circular drawable makes the loaded photo match the round letter
                        // avatar.
                        @Override
                        protected final void setResource(Bitmap bitmapRes) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmapRes);
                            circularBitmapDrawable.setCircular(true);
                            viewHolder.avatarView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        } else {
            viewHolder.avatarView.setImageDrawable(drawable);
        }

        // Three states. A null lastAccess hides the indicator and keeps the number. A non-empty
        // value within two minutes shows online. Anything else shows offline with relative time.
        // In the last two cases the number set above is overwritten.
        if (contact.lastAccess == null) {
            viewHolder.onlineIndicator.setVisibility(View.GONE);
            viewHolder.numberView.setText(phoneNumber);
        } else {
            viewHolder.onlineIndicator.setVisibility(View.VISIBLE);
            // An empty lastAccess skips the two-minute check and falls to the offline branch,
            // where getRelativeTime decides the text.
            if (!contact.lastAccess.equals("") && CallUtils.isWithinTwoMinutes(contact.lastAccess, contact.timeNow)) {
                viewHolder.onlineIndicator.setBackgroundResource(R.drawable.bg_online);
                viewHolder.numberView.setText(context.getString(R.string.contact_online_now));
            } else {
                viewHolder.onlineIndicator.setBackgroundResource(R.drawable.bg_offline);
                String onlineText = CallUtils.getRelativeTime(contact.lastAccess, contact.timeNow);
                // An empty relative time shows the unknown-contact text rather than a bare status
                // label.
                if (TextUtils.isEmpty(onlineText)) {
                    viewHolder.numberView.setText(context.getString(R.string.contact_unknown));
                } else {
                    // The label, a space and the relative time in lowercase. If getRelativeTime
                    // returned "5 Minutes ago", the row reads the label followed by "5 minutes
                    // ago".
                    viewHolder.numberView.setText(context.getString(R.string.settings_status_online) + " " + onlineText.toLowerCase());
                }
            }
        }

        // The empty check stops a row whose emailAddress is empty from matching the empty
        // no-highlight value and being highlighted.
        if (!TextUtils.isEmpty(highlightedPhone) && highlightedPhone.equals(contact.emailAddress)) {
            viewHolder.highlightLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.highlightLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public final void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends after the last row and announces only the new range, so existing rows are not
     * rebound. An empty list inserts a range of 0.
     */
    public final void addItems(ArrayList<ContactDetail> itemList) {
        int oldSize = items.size();
        items.addAll(oldSize, itemList);
        notifyItemRangeInserted(oldSize, itemList.size());
    }

    /**
     * Moves the highlight to the row whose emailAddress equals the argument, or clears it for an
     * empty value. Only the rows whose look changes are notified. Moving from A to B first runs an
     * inner call with an empty value, which finds A's row, sets the value to empty and refreshes
     * A. The outer call then finds B, stores B and refreshes B. Passing the current value again
     * notifies nothing.
     */
    public final void setHighlightedContact(String phone) {
        if (!highlightedPhone.equals(phone)) {
            // Moving the highlight clears it from the old row first.
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(highlightedPhone)) {
                setHighlightedContact("");
            }
            // Refresh the new row, or the old one when the highlight is cleared
            String searchPhone = highlightedPhone;
            if (!TextUtils.isEmpty(phone)) {
                searchPhone = phone;
            }

            int oldIndex = -1;
            // Linear scan where the first match wins. If no row has that emailAddress, nothing is
            // notified.
            for (int i = 0; i < items.size(); i++) {
                if (searchPhone.equals(items.get(i).emailAddress)) {
                    oldIndex = i;
                    break;
                }
            }

            highlightedPhone = phone;
            if (oldIndex != -1) {
                notifyItemChanged(oldIndex);
            }
        }
        highlightedPhone = phone;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Looks up the row's views once and wires the row and both buttons to this holder's onClick.
     */
    public static final class ContactViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private final OnItemClickListener listener;
        private TextView nameView, numberView;
        private ImageView avatarView, onlineIndicator, callButton, ipButton;
        private RelativeLayout highlightLayout;

        public ContactViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txt_name_contact);
            numberView = (TextView) itemView.findViewById(R.id.txt_number_contact);
            avatarView = (ImageView) itemView.findViewById(R.id.img_contact);
            callButton = (ImageView) itemView.findViewById(R.id.btn_call);
            ipButton = (ImageView) itemView.findViewById(R.id.btn_ip_phone);
            onlineIndicator = (ImageView) itemView.findViewById(R.id.img_online);
            highlightLayout = (RelativeLayout) itemView.findViewById(R.id.layoutHighLight);
            this.listener = listener;
            itemView.setOnClickListener(this);
            // The call and IP phone buttons share this handler with the row. The listener
            // therefore receives one of three views, the row or one of the two buttons, and must
            // check which one it got.
            callButton.setOnClickListener(this);
            ipButton.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            view.setSelected(true);
            listener.onItemClick(view, getAdapterPosition());
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }
}
