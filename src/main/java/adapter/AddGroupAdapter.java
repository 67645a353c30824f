/*
 * Shows Contact records as rows with an email, a registered number, a letter avatar and a check
 * mark for the selected flag. The adapter keeps the list reference the caller passed, so
 * clearItems and addItems change that same list and then notify the RecyclerView. Rows are
 * inflated in onCreateViewHolder and refilled in onBindViewHolder. Taps go through the view
 * holder, which hands the row view and its adapter position to the listener given at construction.
 * The selected field is only read here and never changed.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.fpt.radvideovoicecall.v5.R;

import data.Contact;

import util.CallState;

import java.util.ArrayList;

public final class AddGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AddGroupViewHolder.OnItemClickListener listener;
    private Context context;
    private ArrayList<Contact> items;
    private ColorGenerator colorGenerator;

    public AddGroupAdapter(Context context, ArrayList<Contact> items, AddGroupViewHolder.OnItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        // ColorGenerator picks a palette entry from the key's hash, so a given email gets the same
        // color on every bind and in every adapter built on CallState.colorPalette.
        colorGenerator = ColorGenerator.create(CallState.colorPalette);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_add_group, parent, false);
        return new AddGroupViewHolder(itemView, listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AddGroupViewHolder viewHolder = (AddGroupViewHolder) holder;
        Contact contact = items.get(position);
        viewHolder.nameView.setText(contact.email);
        viewHolder.numberView.setText(contact.numberRegister);
        // Both branches set the image, so a recycled row never keeps the check mark of an earlier
        // contact.
        if (contact.selected) {
            viewHolder.checkView.setImageResource(R.drawable.check);
        } else {
            viewHolder.checkView.setImageResource(android.R.color.transparent);
        }

        String displayName = contact.email;
        // A null or empty email gives U. Otherwise the first character is taken and uppercased on
        // the next line, so "zed" shows Z.
        String avatarLetter = TextUtils.isEmpty(displayName) ? "U" : displayName.substring(0, 1);
        avatarLetter = avatarLetter.toUpperCase();
        // The color is keyed on the whole email, not on the letter, so two emails that start with
        // the same letter can still differ in color.
        int color = colorGenerator.getColor(displayName);
        TextDrawable drawable = TextDrawable.builder().buildRound(avatarLetter, color);
        viewHolder.avatarView.setImageDrawable(drawable);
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
     * Appends after the last row and announces only the new range. With 3 rows and 2 new contacts,
     * positions 3 and 4 are inserted. The elements are copied in, and the passed list itself is
     * not kept.
     */
    public final void addItems(ArrayList<Contact> itemList) {
        int oldSize = items.size();
        items.addAll(oldSize, itemList);
        notifyItemRangeInserted(oldSize, itemList.size());
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position, so a row's id shifts whenever rows are inserted or removed
        // before it.
        return position;
    }

    public static final class AddGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final OnItemClickListener listener;
        private TextView nameView, numberView;
        private ImageView avatarView, checkView;

        public AddGroupViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_email_member);
            numberView = (TextView) itemView.findViewById(R.id.tv_number_registered);
            avatarView = (ImageView) itemView.findViewById(R.id.img_member);
            checkView = (ImageView) itemView.findViewById(R.id.img_selected);
            this.listener = listener;
            // Only the whole row is registered, so the listener always receives the row view.
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or before a pending data change is laid out, and the listener gets that
            // value unchanged.
            v.setSelected(true);
            listener.onItemClick(v, getAdapterPosition());
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }
}
