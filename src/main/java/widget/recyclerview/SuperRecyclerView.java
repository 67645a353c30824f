/*
 * Stacks a RecyclerView, a centred ProgressBar and a full-size empty TextView in one frame and
 * shows the loading, list or empty state. setAdapter attaches an observer, so each change, insert,
 * remove or full refresh recomputes the list-or-empty state from the adapter's item count.
 * showProgress switches back to the loading state until the next such notification.
 */
package widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

/**
 * A RecyclerView with a progress view while its list loads and an empty view (TextView txtEmpty)
 * when the list has no rows.
 */
public class SuperRecyclerView extends FrameLayout {

    private final RecyclerView recyclerView;
    private final ProgressBar progressView;
    private final TextView emptyView;

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        progressView = new ProgressBar(context);
        emptyView = new TextView(context);
        // The id lets callers find the empty view by R.id.txtEmpty inside this widget, as the
        // tests do.
        emptyView.setId(R.id.txtEmpty);
        emptyView.setGravity(Gravity.CENTER);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The progress bar is left visible, so the widget starts in the loading state until an
        // adapter is set.
        emptyView.setVisibility(GONE);
    }

    public View getEmptyView() {
        return emptyView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(final RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        // Any of these notifications also ends a showProgress state, since showList hides the
        // progress bar first.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showList(adapter);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                showList(adapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                showList(adapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                showList(adapter);
            }
        });
        showList(adapter);
    }

    public void showProgress() {
        progressView.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the list's layout space while loading.
        recyclerView.setVisibility(INVISIBLE);
        emptyView.setVisibility(GONE);
    }

    private void showList(RecyclerView.Adapter adapter) {
        progressView.setVisibility(GONE);
        boolean empty = adapter.getItemCount() == 0;
        // Example: with 0 rows the empty text shows over an invisible list; with 3 rows the list
        // shows and the text is hidden.
        recyclerView.setVisibility(empty ? INVISIBLE : VISIBLE);
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }
}
