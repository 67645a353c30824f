/*
 * Shows group records (ServerInfo) as rows with the name and id, the registration date and time,
 * the member count and, in selection mode, a check box. The caller's list is kept and changed in
 * place by removeItem, clearItems and addItems, each followed by a notify call. Every row shares
 * selectionMode. setSelectionMode flips it and rebinds all rows so the check boxes appear or
 * vanish, while each box's checked state comes from the record's selected field. Taps and long
 * taps pass only the adapter position to their listeners.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import data.ServerInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds each row from a group's ServerInfo record: dateRegister is parsed as a timestamp, and
 * groupName with groupId form the name.
 */
public final class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This field is public, so it can also be set directly, but doing so skips the rebind that
     * setSelectionMode triggers.
     */
    public boolean selectionMode;
    private GroupViewHolder.OnItemClickListener listener;
    private GroupViewHolder.OnItemLongClickListener longClickListener;
    private Context context;
    private ArrayList<ServerInfo> groups;

    public GroupAdapter(Context context, ArrayList<ServerInfo> groups, GroupViewHolder.OnItemClickListener listener, GroupViewHolder.OnItemLongClickListener longClickListener) {
        this.selectionMode = false;
        this.groups = groups;
        this.context = context;
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    public final void setSelectionMode(boolean selection) {
        selectionMode = selection;
        // Rebinding every row is needed because onBindViewHolder is the only place that sets check
        // box visibility.
        notifyItemRangeChanged(0, groups.size());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_group, parent, false);
        return new GroupViewHolder(itemView, listener, longClickListener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder viewHolder = (GroupViewHolder) holder;
        ServerInfo group = groups.get(position);
        // New formatters on every bind, so no SimpleDateFormat instance is shared. They use the
        // default locale and time zone. A stored value matching dd/MM/yyyy HH:mm:ss is split into
        // a date part and a time part.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = null;
        try {
            // Parsing is lenient by default, so an out-of-range day such as 32 rolls into the next
            // month instead of failing.
            date = dateTimeFormat.parse(group.dateRegister);
        } catch (ParseException e) {
            // A failed parse leaves date null and only logs the stack trace, and the row still
            // binds with the raw text.
            e.printStackTrace();
        }
        // A value of another form is shown as stored.
        viewHolder.dateView.setText(date != null ? dateFormat.format(date) : group.dateRegister);
        // The time view is cleared for an unparsed value, so a recycled row keeps no time from an
        // earlier group.
        viewHolder.timeView.setText(date != null ? timeFormat.format(date) : "");
        // Java string concatenation turns a null name or id into the text null.
        viewHolder.groupNameView.setText(group.groupName + " " + group.groupId);
        int memberCount = 0;
        try {
            // The count arrives as text. For "12" the row shows 12 with the plural resource chosen
            // for 12.
            memberCount = Integer.parseInt(group.numberMembers);
        } catch (NumberFormatException e) {
            // keep 0 members for a non-numeric count
        }
        // getQuantityString picks the plural form for memberCount in the current locale. In
        // English, 1 takes the "one" form while 0 and 5 take "other". The number is prefixed
        // separately.
        viewHolder.memberCountView.setText(memberCount + " " + context.getResources().getQuantityString(R.plurals.group_members, memberCount));
        if (selectionMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(group.selected);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        // Set on every bind so the box never takes focus away from the row.
        viewHolder.checkBox.setFocusable(false);
    }

    @Override
    public final int getItemCount() {
        return groups.size();
    }

    /**
     * Removes the record and animates its removal, then asks for later rows to rebind so their
     * content matches the shifted list. An out-of-range position throws from the list before any
     * notification.
     */
    public final void removeItem(int position) {
        groups.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.groups.size());
    }

    public final void clearItems() {
        groups.clear();
        notifyDataSetChanged();
    }

    public final void addItems(ArrayList<ServerInfo> itemList) {
        int oldSize = groups.size();
        groups.addAll(oldSize, itemList);
        notifyItemRangeInserted(oldSize, itemList.size());
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position, so ids shift after removeItem or addItems changes earlier rows.
        return position;
    }

    public static final class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final OnItemClickListener listener;
        private final OnItemLongClickListener longClickListener;
        private TextView groupNameView, dateView, timeView, memberCountView;
        private ImageView avatarView;
        private CheckBox checkBox;

        public GroupViewHolder(View itemView, OnItemClickListener listener, OnItemLongClickListener longClickListener) {
            super(itemView);
            groupNameView = (TextView) itemView.findViewById(R.id.tv_group);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            memberCountView = (TextView) itemView.findViewById(R.id.tv_number_member);
            avatarView = (ImageView) itemView.findViewById(R.id.img_group);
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
