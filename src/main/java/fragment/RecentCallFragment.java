/*
 * Shows the call history as a list in which adjacent calls with the same number and type are
 * merged into one row with a summed count. reload reads every call from CallHistoryDao.
 * mergeDuplicates then collapses runs of matching calls and records the absorbed rows in
 * groupedCalls, which the delete paths use to remove every database record behind a row. A private
 * broadcast appends each newly finished call and merges again. Row taps turn a display position
 * into a list index in reverse order, then dial, open details or toggle selection; long presses
 * start a multi-select action mode, or, when there is only one row, ask at once to delete it.
 */
package fragment;

import api.SubscriberApi;

import activity.DetailCallActivity;

import adapter.HistoryAdapter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import application.AppController;

import app.database.CallHistoryDao;

import com.fpt.radvideovoicecall.v5.R;

import data.CallHistoryItem;
import data.ContactDetail;

import util.CallUtils;
import util.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import widget.recyclerview.SuperRecyclerView;

/**
 * Serves as both the click and the long-click listener for every row; the adapter passes back a
 * display position, not a list index.
 */
public class RecentCallFragment extends Fragment implements HistoryAdapter.CallViewHolder.OnItemClickListener, HistoryAdapter.CallViewHolder.OnItemLongClickListener {

    private SuperRecyclerView recyclerView;
    private HistoryAdapter adapter;
    private CallHistoryDao callDatabase;
    private SubscriberApi contactLoader;
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;
    /**
     * onCreateView creates this list only when it is null, so the same list is reused if the view
     * is created again.
     */
    ArrayList<CallHistoryItem> recentCalls;
    /**
     * Maps each row that survived a merge to the rows merged into it. A row whose callCount is
     * above 1 needs its entry here so that all of its database records can be deleted.
     */
    private Map<CallHistoryItem, ArrayList<CallHistoryItem>> groupedCalls;
    private View rootView;
    /**
     * Set while reload runs, so a nested call to reload returns without doing anything.
     */
    boolean reloading = false;
    private ActionMode actionMode;
    private MenuItem selectAllItem;
    private MenuItem deselectAllItem;
    /**
     * Number of rows marked selected, recomputed by updateActionModeState; the delete action does
     * nothing while it is 0.
     */
    private int selectedCount = 0;

    public static RecentCallFragment newInstance(Bundle args) {
        RecentCallFragment fragment = new RecentCallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recentcall, container, false);
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.list);
        contactLoader = new SubscriberApi(getActivity());
        if (recentCalls == null) {
            recentCalls = new ArrayList<CallHistoryItem>();
        }
        // Each new view starts with an empty grouping map, which reload below refills through
        // mergeDuplicates.
        groupedCalls = new HashMap<CallHistoryItem, ArrayList<CallHistoryItem>>();
        adapter = new HistoryAdapter(getActivity(), recentCalls, this, this);
        View emptyView = recyclerView.getEmptyView();
        TextView txtEmpty = (TextView) emptyView.findViewById(R.id.txtEmpty);
        txtEmpty.setText(getString(R.string.recent_no_recent));
        // A span count of 1 lays the rows out in a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        callDatabase = new CallHistoryDao(getActivity());
        // reload uses the adapter, groupedCalls and callDatabase, so it must run after all three
        // are set.
        reload();
        intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE_RECENTCALL");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras are ignored.
                if (intent == null || intent.getExtras() == null)
                    return;
                CallHistoryItem historyItem = (CallHistoryItem) intent.getExtras().get("item");
                // Applied only while the fragment is attached. The new call goes at the end of the
                // list and is merged into the previous last row's run if it has the same number
                // and type.
                if (isAdded() && historyItem != null) {
                    recentCalls.add(historyItem);
                    mergeDuplicates();
                }
            }
        };
        // Unregistered in onDestroyView, so each created view registers the receiver once.
        AppController.registerPrivateReceiver(getActivity(), receiver, intentFilter);
        registerForContextMenu(recyclerView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, not just on first display.
        AppController.getInstance().trackScreen("Screen: Recent");
        AppController.getInstance().trackEvent("Recents", "view recents", "");
    }

    /**
     * Replaces the list with the full contents of the call database. It clears the rows and
     * notifies first so the view drops the old ones, inserts the loaded calls at the current end
     * (0 after the clear) with a range notification, then merges duplicates. isAdded skips all of
     * this while the fragment has no activity.
     */
    public void reload() {
        if (!reloading) {
            if (isAdded()) {
                reloading = true;
                adapter.calls.clear();
                adapter.notifyDataSetChanged();
                groupedCalls.clear();
                ArrayList<CallHistoryItem> calls = callDatabase.loadCalls();
                int size = adapter.calls.size();
                adapter.calls.addAll(size, calls);
                adapter.notifyItemRangeInserted(size, calls.size());
                mergeDuplicates();
                reloading = false;
                NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears the posted notification with id 3009 once the history has been reloaded.
                manager.cancel(3009);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Finishing the action mode when the page is no longer visible keeps selection mode from
        // staying on for a hidden page.
        if (!isVisibleToUser && actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Finishing the action mode here runs onDestroyActionMode, which turns selection mode off
        // in the adapter.
        if (actionMode != null) {
            actionMode.finish();
        }
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Walks the list from its end toward its start, comparing each row with the one before it. On
     * a match of number and type, the earlier row's callCount is added to the later row, the
     * earlier row joins the later row's group, and the earlier row is removed, so each run
     * collapses into its last row. Example: A, A, B, each with count 1. At i=2, A and B do not
     * match. At i=1, index 0 merges into index 1, leaving A (count 2) and B, with groupedCalls[A]
     * = [first A].
     */
    void mergeDuplicates() {
        if (isAdded()) {
            if (recentCalls.size() > 0) {
                for (int i = recentCalls.size() - 1; i >= 0; i--) {
                    int index = i - 1;
                    if (index >= 0) {
                        String prevNumber = recentCalls.get(i).number;
                        int prevType = recentCalls.get(i).type;
                        if (recentCalls.get(index).number.equals(prevNumber) && recentCalls.get(index).type == prevType) {
                            int currentCallCount = recentCalls.get(i).callCount;
                            int prevCallCount = recentCalls.get(index).callCount;
                            recentCalls.get(i).callCount = currentCallCount + prevCallCount;
                            ArrayList<CallHistoryItem> items = new ArrayList<>();
                            // An existing group is extended, not replaced, so a row that absorbs
                            // several neighbours keeps all of them.
                            if (groupedCalls.get(recentCalls.get(i)) != null) {
                                items = groupedCalls.get(recentCalls.get(i));

                            }
                            items.add(recentCalls.get(index));
                            groupedCalls.put(recentCalls.get(i), items);
                            // After this removal the surviving row shifts to index i-1, which is
                            // the next i, so it is compared again with the row before it. With A,
                            // A, A, the last A ends with count 3 and a group of two.
                            recentCalls.remove(index);
                        }
                    }
                }
            }
            // Rows were added and removed above, so the whole list is refreshed.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // Does nothing on an empty list or a negative position.
        if (recentCalls.size() > 0) {
            if (position >= 0) {
                // Display positions run in reverse list order: with 5 rows, position 0 is index 4
                // and position 4 is index 0.
                final int pos = recentCalls.size() - position - 1;
                final CallHistoryItem item = recentCalls.get(pos);
                // In selection mode a tap only toggles the row's selection and refreshes the title
                // and menu.
                if (adapter.selectionMode) {
                    item.selected = !item.selected;
                    updateActionModeState();
                    adapter.notifyDataSetChanged();
                } else {
                    // A tap on the row itself dials the stored number and passes the entry's name
                    // along. The two branches test different view ids, so one tap takes at most
                    // one of them.
                    if (v.getId() == R.id.item_history) {
                        String homePhone = recentCalls.get(pos).name;
                        final String phone = recentCalls.get(pos).number;
                        AppController.getInstance().trackEvent("Call", "call from recents", phone);
                        CallUtils.callNumber(getActivity(), phone, homePhone, null);
                    }
                    if (v.getId() == R.id.btn_detail) {
                        String number = recentCalls.get(pos).number;
                        // A leading 9 is dropped before the contact lookup, so 9123 is looked up
                        // as 123.
                        if (number.startsWith("9")) {
                            number = number.substring(1);
                        }
                        contactLoader.getContact(number, true, new SubscriberApi.ContactCallback() {
                            @Override
                            public void onResult(boolean success, ContactDetail detail) {
                                // When the lookup fails, the detail is built from the history
                                // entry: 9123 gives ipPhone 9123 and numberRegistered 123, 0123
                                // gives phoneNumber 0123, and any other number is stored as
                                // numberRegistered.
                                if (!success) {
                                    detail = new ContactDetail();
                                    detail.emailAddress = item.name;
                                    String number = item.number;
                                    if (number.startsWith("9")) {
                                        detail.ipPhone = number;
                                        detail.numberRegistered = number.substring(1);
                                    } else if (number.startsWith("0")) {
                                        detail.phoneNumber = number;
                                    } else {
                                        detail.numberRegistered = number;
                                    }
                                }
                                // The detail screen receives both the contact detail and the
                                // clicked history entry.
                                Intent intent = new Intent(getActivity(), DetailCallActivity.class);
                                intent.putExtra("ContactDetail", detail);
                                intent.putExtra("HistoryItem", item);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onItemLongClick(final int position) {
        // With more than one row, a long press starts or extends multi-select; with exactly one
        // row, it opens a delete prompt instead.
        if (position >= 0) {
            final int pos = recentCalls.size() - position - 1;
            final CallHistoryItem callHistoryItem = recentCalls.get(pos);
            if (recentCalls.size() > 1) {
                if (!adapter.selectionMode) {
                    // Starting a new selection clears any flags left from an earlier one, so only
                    // the pressed row ends up selected.
                    for (int i = 0; i < recentCalls.size(); i++) {
                        recentCalls.get(i).selected = false;
                    }
                    callHistoryItem.selected = true;
                    // The action mode's onPrepareActionMode switches the adapter into selection
                    // mode. updateActionModeState then sets the title, which is 1/n after the
                    // first press.
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    updateActionModeState();
                } else {
                    callHistoryItem.selected = !callHistoryItem.selected;
                    adapter.notifyDataSetChanged();
                    updateActionModeState();
                }
            } else if (recentCalls.size() == 1) {
                String msg = getResources().getString(R.string.ecent_dialog_message_delete);
                DialogUtil.showTwoButtonDialog(
                        getResources().getString(R.string.recent_dialog_title_delete_history),
                        msg,
                        getResources().getString(R.string.recent_btn_ok),
                        getResources().getString(R.string.recent_btn_cancle),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CallHistoryDao callHistoryDao = new CallHistoryDao(getActivity());
                                boolean result = false;
                                // A row with callCount 1 stands for a single record. A merged row
                                // also has its absorbed records in groupedCalls. result stays true
                                // only if every delete removes at least one record.
                                if (callHistoryItem.callCount == 1) {
                                    result = callHistoryDao.deleteCall(callHistoryItem.id) > 0;
                                } else {
                                    ArrayList<CallHistoryItem> items = groupedCalls.get(callHistoryItem);
                                    if (items != null) {
                                        result = true;
                                        for (int i = 0; i < items.size(); i++) {
                                            boolean delete = callHistoryDao.deleteCall(items.get(i).id) > 0;
                                            if (!delete) {
                                                result = false;
                                            }
                                        }
                                    }
                                    if (callHistoryDao.deleteCall(callHistoryItem.id) <= 0) {
                                        result = false;
                                    }
                                }
                                // On success the row is removed by its display position. On any
                                // failure the list is rebuilt from the database so that it shows
                                // what is actually stored.
                                if (result) {
                                    adapter.removeItem(position);
                                    Toast.makeText(getActivity(), getResources().getString(R.string.recent_delete_sucess), Toast.LENGTH_LONG).show();
                                } else {
                                    reload();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.recent_delete_unsucess), Toast.LENGTH_LONG).show();
                                }
                            }

                        }, getActivity());
            }
        }
    }

    /**
     * Links the adapter's selection mode to the life of the action mode and handles the
     * select-all, deselect-all and delete menu items.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            adapter.setSelectionMode(true);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            adapter.setSelectionMode(false);
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
            // Kept so updateActionModeState can show only whichever of the two items applies.
            selectAllItem = menu.findItem(R.id.select_all);
            deselectAllItem = menu.findItem(R.id.deselect_all);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.select_all:
                    // Marks every row, so the title becomes n/n and deselect-all replaces
                    // select-all.
                    for (int i = 0; i < recentCalls.size(); i++) {
                        recentCalls.get(i).selected = true;
                    }
                    adapter.notifyDataSetChanged();
                    updateActionModeState();
                    return true;
                case R.id.deselect_all:
                    for (int i = 0; i < recentCalls.size(); i++) {
                        recentCalls.get(i).selected = false;
                    }
                    adapter.notifyDataSetChanged();
                    updateActionModeState();
                    return true;
                case R.id.del:
                    // The delete prompt appears only when at least one row is selected; the item
                    // click is consumed either way.
                    if (selectedCount > 0) {
                        DialogUtil.showTwoButtonDialog(
                                getResources().getString(R.string.recent_dialog_title_delete_history),
                                getResources().getString(R.string.ecent_dialog_message_delete),
                                getResources().getString(R.string.recent_btn_ok),
                                getResources().getString(R.string.recent_btn_cancle),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        boolean result = true;
                                        // Each selected row is deleted together with all its
                                        // grouped records, as in the single-row delete in
                                        // onItemLongClick, and its groupedCalls entry is dropped.
                                        for (int i = 0; i < recentCalls.size(); i++) {
                                            if (recentCalls.get(i).selected) {
                                                CallHistoryDao callHistoryDao = new CallHistoryDao(getActivity());
                                                if (recentCalls.get(i).callCount == 1) {
                                                    if (callHistoryDao.deleteCall(recentCalls.get(i).id) <= 0) {
                                                        result = false;
                                                    }
                                                } else {
                                                    ArrayList<CallHistoryItem> items = groupedCalls.get(recentCalls.get(i));
                                                    if (items != null) {
                                                        for (int j = 0; j < items.size(); j++) {
                                                            boolean deleted = callHistoryDao.deleteCall(items.get(j).id) > 0;
                                                            if (!deleted) {
                                                                result = false;
                                                            }
                                                        }
                                                        groupedCalls.remove(recentCalls.get(i));
                                                    }
                                                    boolean deleted = callHistoryDao.deleteCall(recentCalls.get(i).id) > 0;
                                                    if (!deleted) {
                                                        result = false;
                                                    }
                                                }
                                                // A row leaves the list only while every delete so
                                                // far has succeeded. Once result is false, later
                                                // rows stay listed even though their records are
                                                // still deleted, and the reload below resyncs the
                                                // list.
                                                if (result) {
                                                    // List index i maps to display position size-1-i,
                                                    // the same reversed order used in onItemClick. i is
                                                    // stepped back so that the row shifting into slot i
                                                    // after the removal is checked next.
                                                    adapter.removeItem(recentCalls.size() - 1 - i);
                                                    i--;
                                                }
                                            }
                                        }
                                        // After full success, the remaining rows are merged again,
                                        // because removals can leave matching rows next to each
                                        // other. Finishing the action mode then leaves selection
                                        // mode.
                                        if (result) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.recent_delete_sucess), Toast.LENGTH_LONG).show();
                                            mergeDuplicates();
                                            actionMode.finish();
                                        } else {
                                            reload();
                                            Toast.makeText(getActivity(), getResources().getString(R.string.recent_delete_unsucess), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }, getActivity());
                    }
                    return true;
                default:
                    return true;
            }
        }

    };

    /**
     * Counts the selected rows, shows the count as k/n in the action-mode title, and offers
     * deselect-all only when every row is selected. With 2 of 5 selected the title is 2/5 and
     * select-all shows; with 5 of 5 it is 5/5 and deselect-all shows. The menu items stay null
     * until the action-mode menu has been created, which is why they are checked.
     */
    private void updateActionModeState() {
        selectedCount = 0;
        for (int i = 0; i < recentCalls.size(); i++) {
            if (recentCalls.get(i).selected)
                selectedCount++;
        }
        if (actionMode != null)
            actionMode.setTitle(selectedCount + "/" + recentCalls.size());

        if (selectedCount == recentCalls.size()) {
            if (deselectAllItem != null)
                deselectAllItem.setVisible(true);
            if (selectAllItem != null)
                selectAllItem.setVisible(false);
        } else {
            if (deselectAllItem != null)
                deselectAllItem.setVisible(false);
            if (selectAllItem != null)
                selectAllItem.setVisible(true);
        }
    }
}
