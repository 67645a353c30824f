/*
 * Shows call-history records as RecyclerView rows, with the last element of the backing list at
 * the top. Each bind maps the row position back to a list index. It then fills the direction icon,
 * the name or number with a repeat count, the date and the time, and a checkbox that only appears
 * in selection mode. It also sets an avatar: an image fetched by name, with a coloured round
 * letter as placeholder and fallback. Row clicks and long clicks go to the two listeners passed
 * in, carrying the adapter position, which callers must map back to the list the same reversed
 * way.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fpt.radvideovoicecall.v5.R;

import data.CallHistoryItem;
import util.CallState;
import util.DateUtil;
import util.JsonUtils;

import java.util.ArrayList;

public final class HistoryAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Written directly, this does not redraw rows already on screen; setSelectionMode changes it
     * and rebinds every row.
     */
    public boolean selectionMode = false;
    /**
     * Held by reference and shown back to front: adapter position p reads index size - 1 - p, so
     * with 5 items position 0 is index 4.
     */
    public ArrayList<CallHistoryItem> calls;
    private Context context;
    private CallViewHolder.OnItemClickListener clickListener;
    private CallViewHolder.OnItemLongClickListener longClickListener;
    /**
     * Maps a name to one colour of CallState.colorPalette, so the same name gets the same
     * letter-avatar colour on every bind.
     */
    private ColorGenerator colorGenerator;
    /**
     * Avatar edge in pixels, 50dp scaled by screen density (100 px at density 2.0); Glide resizes
     * fetched images to this square.
     */
    private int avatarSize;

	public HistoryAdapter(Context context,
                          ArrayList<CallHistoryItem> calls,
                          CallViewHolder.OnItemClickListener listener,
                          CallViewHolder.OnItemLongClickListener longClickListener) {
		this.calls = calls;
		this.context = context;
        this.clickListener = listener;
        this.longClickListener = longClickListener;
        colorGenerator = ColorGenerator.create(CallState.colorPalette);
        avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
	}

    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Every row is rebound so each checkbox is shown or hidden to match the new mode.
        notifyItemRangeChanged(0, calls.size());
    }

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one layout and viewType is ignored; attachToRoot is false because
        // RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(context).inflate(
                R.layout.item_history, parent, false);
        return new CallViewHolder(itemView, clickListener,longClickListener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final CallViewHolder callViewHolder = (CallViewHolder) holder;

        // Reverse mapping, so position 0 shows the last call in the list.
        CallHistoryItem call_item = calls.get(calls.size() - position - 1);


        // Type 1 gets the in icon, 2 the out icon, and every other value the miss icon.
        if (call_item.type == 1) {
            callViewHolder.typeIcon.setImageResource(R.drawable.ic_recent_in_48dp);
        } else if (call_item.type == 2) {
            callViewHolder.typeIcon.setImageResource(R.drawable.ic_recent_out_48dp);
        } else {
            callViewHolder.typeIcon.setImageResource(R.drawable.ic_recent_miss_48dp);
        }

        // A count above 1 is appended, so name "anna" with callCount 3 shows "anna (3)". With no
        // name the number takes the name slot and the number slot shows the unknown label.
        int call_num = call_item.callCount;
        String name = JsonUtils.stripDomain(call_item.name);
        if (TextUtils.isEmpty(name)) {
            callViewHolder.numberView.setText(context.getString(R.string.recent_unknown));
            if (call_num > 1) {
                callViewHolder.nameView.setText(call_item.number + " (" + call_num + ")");
            } else {
                callViewHolder.nameView.setText(call_item.number);
            }
        } else {
            callViewHolder.numberView.setText(call_item.number);
            if (call_num > 1) {
                callViewHolder.nameView.setText(name + " (" + call_num + ")");
            } else {
                callViewHolder.nameView.setText(name);
            }
        }

        callViewHolder.dateView.setText(DateUtil.toRelativeTime(call_item.date));

        callViewHolder.timeView.setText(call_item.time);

        // The tick comes from call_item.selected, so a recycled row never keeps the previous row's
        // state.
        if (selectionMode) {
            callViewHolder.checkBox.setVisibility(View.VISIBLE);
            callViewHolder.checkBox.setChecked(call_item.selected);
        } else {
            callViewHolder.checkBox.setVisibility(View.GONE);
        }
        // Keeps the checkbox from taking focus away from the row.
        callViewHolder.checkBox.setFocusable(false);

        // Letter for the placeholder avatar: first character of the stripped name, upper-cased, or
        // "U" when there is no name.
        String display_char;
        if (!TextUtils.isEmpty(name)) {
            display_char = name.substring(0, 1);
        } else {
            display_char = "U";
        }
        display_char = display_char.toUpperCase();
        int color = colorGenerator.getColor(name);
        TextDrawable contact_drawable = TextDrawable.builder().buildRound(display_char, color);

        // The URL uses the raw name, not the stripped one. The signature is the current minute
        // (currentTimeMillis / 60000), so a cached avatar is reused within a minute and fetched
        // again after it.
        if (!TextUtils.isEmpty(call_item.name)) {
            String avatar_host = "http://203.0.113.10/img_fcall/";
            String url = avatar_host + call_item.name + ".png.png";
            Glide.with(context).load(url).asBitmap()
                    .signature(new StringSignature("" + System.currentTimeMillis() / (1000 * 60)))
                    .placeholder(contact_drawable).error(contact_drawable)
                    .override(avatarSize,avatarSize)
                    .dontAnimate().into(new BitmapImageViewTarget(callViewHolder.contactImage) {
                @Override
                protected final void setResource(Bitmap bitmap) {
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    roundedBitmapDrawable.setCircular(true);
                    callViewHolder.contactImage.setImageDrawable(roundedBitmapDrawable);
                }
            });
        } else {
            // Without a name no request is made and the letter drawable is shown directly.
            callViewHolder.contactImage.setImageDrawable(contact_drawable);
        }

    }

    @Override
    public final int getItemCount() {
        return calls.size();
    }

    /**
     * Removes the row at that adapter position, which shows calls in reverse.
     */
    public final void removeItem(int position) {
        calls.remove(calls.size() - position - 1);
        // Rows after the removed one shift up, so they are rebound from that position onward.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, calls.size());
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position itself, so it changes for a record whenever rows above it are
        // added or removed.
        return position;
    }



	/**
	 * Caches the row's views once per inflated layout and routes taps on both the row and its
	 * detail button through one click handler.
	 */
	public static final class CallViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener {
        private ImageView typeIcon;
        private final ImageView contactImage;
        private TextView nameView;
        private TextView numberView;
        private TextView dateView;
        private TextView timeView;
        private CheckBox checkBox;
        private ImageView detailButton;
        /**
         * Both listeners are called without a null check, so they must be non-null.
         */
        private final OnItemClickListener clickListener;
        private final OnItemLongClickListener longClickListener;
        public interface OnItemLongClickListener {
            void onItemLongClick(int i);
        }

        public interface OnItemClickListener {
            void onItemClick(View v, int i);
        }

		public CallViewHolder(View view, final OnItemClickListener clickListener, final OnItemLongClickListener longClickListener) {
            super(view);
            typeIcon = (ImageView) view.findViewById(R.id.iv_icon_his);
            contactImage = (ImageView) view.findViewById(R.id.img_contact);
            nameView = (TextView) view.findViewById(R.id.tv_name_his);
            numberView = (TextView) view.findViewById(R.id.tv_number_his);
            dateView = (TextView) view.findViewById(R.id.tv_date_his);
            timeView = (TextView) view.findViewById(R.id.tv_time_his);
            checkBox = (CheckBox) view.findViewById(R.id.checkBox);

            detailButton = (ImageView) view.findViewById(R.id.btn_detail);

            this.clickListener = clickListener;
            this.longClickListener = longClickListener;

            // The detail button and the row share onClick; the listener tells them apart by the
            // View it receives.
            detailButton.setOnClickListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            v.setSelected(true);
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or re-laid out.
            clickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public final boolean onLongClick(View v) {
            v.setSelected(true);
            longClickListener.onItemLongClick(getAdapterPosition());
            // Returning true consumes the long press, so no click is fired for it as well.
            return true;
        }
    }
}
