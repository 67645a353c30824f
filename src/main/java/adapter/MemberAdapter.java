/*
 * Shows a group's Contact members as rows with the email, the registered number, a letter avatar
 * and, in selection mode, a check box bound to each contact's selected field. The list field is
 * public and is the caller's own list, so outside code can read or change it, but only removeItem
 * here also notifies the RecyclerView. setSelectionMode rebinds every row, and that is the only
 * way check box visibility changes. Taps and long taps pass the adapter position to the listeners
 * given at construction.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.fpt.radvideovoicecall.v5.R;

import data.Contact;

import util.CallState;

import java.util.ArrayList;

public final class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public boolean selectionMode;
    private MemberViewHolder.OnItemClickListener listener;
    private MemberViewHolder.OnItemLongClickListener longClickListener;
    private Context context;
    /**
     * This is the caller's list, exposed publicly. A caller who changes it directly must notify
     * the adapter itself.
     */
    public ArrayList<Contact> items;
    private ColorGenerator colorGenerator;

    public MemberAdapter(Context context, ArrayList<Contact> items, MemberViewHolder.OnItemClickListener listener, MemberViewHolder.OnItemLongClickListener longClickListener) {
        selectionMode = false;
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.longClickListener = longClickListener;
        colorGenerator = ColorGenerator.create(CallState.colorPalette);
    }

    public final void setSelectionMode(boolean selection) {
        selectionMode = selection;
        // Every row is rebound because check box visibility is set only in onBindViewHolder.
        notifyItemRangeChanged(0, items.size());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_detail_group, parent, false);
        return new MemberViewHolder(itemView, listener, longClickListener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MemberViewHolder viewHolder = (MemberViewHolder) holder;
        Contact contact = items.get(position);
        viewHolder.nameView.setText(contact.email);
        viewHolder.numberView.setText(contact.numberRegister);
        if (selectionMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The box only shows the contact's selected field. Nothing in this adapter writes that
            // field back.
            viewHolder.checkBox.setChecked(contact.selected);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        // Set on every bind so the box never takes focus away from the row.
        viewHolder.checkBox.setFocusable(false);

        String displayName = contact.email;
        // A null or empty email gives U, otherwise its first character uppercased, so "zed" shows
        // Z. The color is keyed on the whole email.
        String avatarLetter = TextUtils.isEmpty(displayName) ? "U" : displayName.substring(0, 1);
        avatarLetter = avatarLetter.toUpperCase();
        int color = colorGenerator.getColor(displayName);
        TextDrawable drawable = TextDrawable.builder().buildRound(avatarLetter, color);
        viewHolder.avatarView.setImageDrawable(drawable);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Removing shifts later members up by one. With 4 members, removing position 1 moves the old
     * rows 2 and 3 to positions 1 and 2. An out-of-range position throws before any notification.
     */
    public final void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemChanged(position, items.size());
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    public static final class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final OnItemClickListener listener;
        private final OnItemLongClickListener longClickListener;
        private TextView nameView, numberView;
        private ImageView avatarView;
        private CheckBox checkBox;

        public MemberViewHolder(View itemView, OnItemClickListener listener, OnItemLongClickListener longClickListener) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_email_member);
            numberView = (TextView) itemView.findViewById(R.id.tv_number_registered);
            avatarView = (ImageView) itemView.findViewById(R.id.img_member);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            this.listener = listener;
            this.longClickListener = longClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            v.setSelected(true);
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed, and the
            // listener gets it unchanged.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public final boolean onLongClick(View v) {
            v.setSelected(true);
            longClickListener.onItemLongClick(getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        public interface OnItemLongClickListener {
            void onItemLongClick(int position);
        }

        public interface OnItemClickListener {
            void onItemClick(int position);
        }
    }
}
