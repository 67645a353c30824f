/*
 * Lists the groups loaded from CallHistoryDao in a single-column list and reloads them in full
 * from the database whenever AddGroupActivity or DetailGroupActivity returns. A long press starts
 * a multi-select action mode when there are two or more groups, and each ServerInfo's selected
 * flag marks whether it is picked. After each change, updateSelectionState recounts those flags to
 * set the action-mode title and to choose between the select-all and deselect-all items. With
 * exactly one group, a long press asks at once whether to delete it. A group leaves the list only
 * after the database reports that rows were deleted.
 */
package fragment;

import activity.AddGroupActivity;
import activity.DetailGroupActivity;

import adapter.GroupAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import application.AppController;

import app.database.CallHistoryDao;

import data.ServerInfo;

import com.amulyakhare.textdrawable.TextDrawable;
import com.fpt.radvideovoicecall.v5.R;

import util.DialogUtil;

import java.util.ArrayList;

import widget.recyclerview.SuperRecyclerView;

public class GroupFragment extends Fragment implements View.OnClickListener, GroupAdapter.GroupViewHolder.OnItemClickListener, GroupAdapter.GroupViewHolder.OnItemLongClickListener {

    private View rootView;

    private SuperRecyclerView recyclerView;
    private ImageView addButton;

    /**
     * Shared with the adapter. Each item's selected flag is its checked state while
     * selection mode is on.
     */
    private ArrayList<ServerInfo> groups;

    private CallHistoryDao database;

    private GroupAdapter adapter;

    private MenuItem selectAllItem;
    private MenuItem deselectAllItem;
    private ActionMode actionMode;

    /**
     * Recounted by updateSelectionState from the selected flags; the delete action does nothing
     * while it is zero.
     */
    private int selectedCount = 0;

    public static GroupFragment newInstance(Bundle args) {
        GroupFragment fragment = new GroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group, container, false);

        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.list);
        addButton = (ImageView) rootView.findViewById(R.id.btnAdd);
        // The word is the button's own image, so it hides and shows with the button.
        addButton.setImageDrawable(TextDrawable.builder().buildRound(getString(R.string.label_add), Color.TRANSPARENT));
        addButton.setOnClickListener(this);

        database = new CallHistoryDao(getActivity());

        groups = database.loadGroups();
        // loadGroups may give null, so an empty list takes its place and the size() checks below
        // never run on null.
        if (groups == null) groups = new ArrayList<>();

        adapter = new GroupAdapter(getActivity(), groups, this, this);

        TextView emptyView = (TextView) recyclerView.getEmptyView().findViewById(R.id.txtEmpty);
        emptyView.setText(getString(R.string.group_no_group));
        // A span count of 1 gives one column, so the grid lays out like a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        registerForContextMenu(recyclerView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Track screen
        AppController.getInstance().trackScreen("Screen: Group");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Leave selection mode when the page is hidden
        if (!isVisibleToUser && actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leave selection mode when the view goes away
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            // Request code 100 is matched in onActivityResult, which reloads the list.
            startActivityForResult(new Intent(getActivity(), AddGroupActivity.class), 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored, so the list reloads even if the user backed out without saving.
        // isAdded skips the reload when the fragment is no longer attached to an activity.
        if (requestCode == 100) {//Add group
            if (isAdded()) {
                adapter.clearItems();

                adapter.addItems(database.loadGroups());
            }
        } else if (requestCode == 200) {//Group details
            if (isAdded()) {
                adapter.clearItems();

                adapter.addItems(database.loadGroups());
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // An empty list or a negative position does nothing, so get() is only called with a
        // position of 0 or more.
        if (groups.size() > 0 && position >= 0) {
            ServerInfo group = groups.get(position);

            if (adapter.selectionMode) {
                group.selected = !group.selected;

                // The count and title are updated before the redraw, so both reflect the toggled
                // flag.
                updateSelectionState();

                adapter.notifyDataSetChanged();
            } else {
                Intent intent = new Intent(getActivity(), DetailGroupActivity.class);
                // The details screen receives only the id, under the "GroupID" extra.
                intent.putExtra("GroupID", group.groupId);

                startActivityForResult(intent, 200);
            }
        }
    }

    @Override
    public final void onItemLongClick(final int position) {
        // What happens depends on the list size. Two or more groups enter or extend selection
        // mode; exactly one group goes straight to a delete dialog; with none, nothing follows.
        if (position >= 0) {
            final ServerInfo group = groups.get(position);

            if (groups.size() > 1) {
                if (!adapter.selectionMode) {
                    // Flags from an earlier selection session stay set after the mode ends, so
                    // they are cleared here and only the pressed item starts out selected.
                    // Example: with 3 groups, a long press on item 1 leaves only item 1 selected
                    // and the title reads "1/3".
                    for (int i = 0; i < groups.size(); i++) {
                        ServerInfo other = groups.get(i);
                        other.selected = false;
                    }

                    group.selected = true;

                    // actionMode must be assigned before updateSelectionState, because that method
                    // sets the title only when actionMode is not null.
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);

                    updateSelectionState();
                } else {
                    group.selected = !group.selected;

                    adapter.notifyDataSetChanged();

                    updateSelectionState();
                }
            } else if (groups.size() == 1) {
                // Show dialog
                DialogUtil.showTwoButtonDialog(getResources().getString(R.string.group_dialog_title_delete_group),
                        getResources().getString(R.string.group_dialog_message_delete),
                        getResources().getString(R.string.group_btn_ok),
                        getResources().getString(R.string.group_btn_cancle), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteGroup returns a count, and any value above zero counts as
                                // success. The row removed is the position captured when the long
                                // press happened.
                                int result = database.deleteGroup(group.groupId);
                                if (result > 0) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.group_delete_sucess), Toast.LENGTH_LONG).show();

                                    adapter.removeItem(position);
                                } else
                                    Toast.makeText(getActivity(), getResources().getString(R.string.group_delete_unsucess), Toast.LENGTH_LONG).show();
                            }
                        }, getActivity());
            }
        }
    }

    /**
     * Callback for the selection action mode
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate recyclerview selection menu
            getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);

            selectAllItem = menu.findItem(R.id.select_all);
            deselectAllItem = menu.findItem(R.id.deselect_all);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The framework calls this when the mode is created and again each time it is
            // invalidated; every call keeps selection on and the add button hidden.
            adapter.setSelectionMode(true);

            addButton.setVisibility(View.GONE);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.del: {
                    // With nothing selected, the delete item does nothing and shows no dialog.
                    if (selectedCount > 0) {
                        // Show dialog
                        DialogUtil.showTwoButtonDialog(getResources().getString(R.string.group_dialog_title_delete_group),
                                getResources().getString(R.string.group_dialog_message_delete),
                                getResources().getString(R.string.group_btn_ok),
                                getResources().getString(R.string.group_btn_cancle), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        boolean result = true;

                                        // Only groups whose database delete succeeds are removed
                                        // from the list. A group that fails stays in the list,
                                        // still selected, and the mode stays open so the user can
                                        // see it.
                                        for (int i = 0; i < groups.size(); i++) {
                                            ServerInfo group = groups.get(i);
                                            if (group.selected) {
                                                int groupID = group.groupId;

                                                int status = database.deleteGroup(groupID);
                                                if (status <= 0) {
                                                    result = false;
                                                } else {
                                                    adapter.removeItem(i);
                                                    // After a removal, i-- keeps the loop on the same
                                                    // index so the entry that shifts into it is not
                                                    // skipped. Example: with items 0 and 1 selected,
                                                    // item 0 is removed, i goes to -1 and then back to
                                                    // 0, and the former item 1 is checked there.
                                                    i--;
                                                }
                                            }
                                        }

                                        // Check result
                                        if (result) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.group_delete_sucess), Toast.LENGTH_LONG).show();

                                            // Stop select mode
                                            actionMode.finish();
                                        } else {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.group_delete_unsucess), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, getActivity());
                    }
                }
                return true;
                case R.id.select_all: {
                    for (int i = 0; i < groups.size(); i++) {
                        ServerInfo group = groups.get(i);
                        group.selected = true;
                    }
                    adapter.notifyDataSetChanged();

                    // Every item is now selected, so the recount makes the counts equal, hides
                    // select-all and shows deselect-all.
                    updateSelectionState();
                }
                return true;
                case R.id.deselect_all: {
                    for (int i = 0; i < groups.size(); i++) {
                        ServerInfo group = groups.get(i);
                        group.selected = false;
                    }
                    adapter.notifyDataSetChanged();

                    // The count drops to zero, which shows select-all again unless the list is
                    // empty.
                    updateSelectionState();
                }
                return true;
                default:
                    return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The selected flags are left as they are; the next long press clears them.
            adapter.setSelectionMode(false);

            addButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Update selection UI
     */
    private void updateSelectionState() {
        // The count is rebuilt from scratch each time rather than adjusted, so it cannot drift
        // from the flags.
        selectedCount = 0;
        for (int i = 0; i < groups.size(); i++) {
            ServerInfo group = groups.get(i);
            if (group.selected) selectedCount++;
        }

        if (actionMode != null)
            actionMode.setTitle(selectedCount + "/" + groups.size());

        // An empty list counts as all selected, since 0 equals 0, so deselect-all is the item
        // shown.
        if (selectedCount == groups.size()) {
            // Deselect all
            if (deselectAllItem != null)
                deselectAllItem.setVisible(true);

            if (selectAllItem != null)
                selectAllItem.setVisible(false);
        } else {
            // Select all
            if (deselectAllItem != null)
                deselectAllItem.setVisible(false);

            if (selectAllItem != null)
                selectAllItem.setVisible(true);
        }
    }
}
