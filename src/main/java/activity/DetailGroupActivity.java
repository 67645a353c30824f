/*
 * Shows the members of one locally stored group, lets the user delete members and starts a group
 * call. onCreate loads the group and its members from CallHistoryDao by the "GroupID" extra, and
 * registers a receiver that reloads the members whenever actionUpdateGroup is broadcast. A long
 * press starts a selection action mode when there are two or more members, or offers to delete the
 * only member. Each deletion rewrites the stored member list as JSON and then removes rows from
 * the adapter. The call button first asks the server for a call id; CallIdCallback then calls
 * every member's registered number with it, and GroupCallCallback opens CallingActivity on
 * success.
 */
package activity;

import api.CallApi;
import api.CallToSuccessListener;
import api.CallToErrorListener;

import adapter.MemberAdapter;

import app.database.CallHistoryDao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.radvideovoicecall.v5.R;

import data.Contact;
import data.ServerInfo;

import network.StringRequestSender;

import application.AppController;
import util.CallState;
import util.CallUtils;
import util.DialogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.recyclerview.SuperRecyclerView;

/**
 * The activity listens for its own button clicks and for the adapter's item clicks and long
 * clicks, so the adapter reports list positions back here.
 */
@SuppressWarnings("ALL")
public class DetailGroupActivity extends AppCompatActivity implements View.OnClickListener,
        MemberAdapter.MemberViewHolder.OnItemClickListener,
        MemberAdapter.MemberViewHolder.OnItemLongClickListener {
    private Toolbar toolbar;
    private SuperRecyclerView recyclerView;

    private ImageView addButton, callButton;

    /**
     * Passed to MemberAdapter when it is built. Item handlers index into this list with the
     * positions the adapter reports, and each Contact's selected flag holds the selection state.
     */
    ArrayList<Contact> members;
    /**
     * Replaced with a fresh CallHistoryDao each time the update broadcast arrives.
     */
    CallHistoryDao groupDatabase;
    /**
     * Stays null when the intent has no extras, no GroupID, or loadGroup finds nothing. The delete
     * dialogs, the update receiver and GroupCallCallback all read its groupId.
     */
    ServerInfo group;
    private BroadcastReceiver updateReceiver;
    CallApi callHelper;
    /**
     * Broadcast action that makes this screen reload its members. The receiver for it is
     * registered in onCreate and unregistered in onDestroy.
     */
    public static String actionUpdateGroup = "ACTION_UPDATE_GROUP";
    private MemberAdapter membersAdapter;
    /**
     * Set by CallIdCallback once the server returns an id, and read when the call screen
     * opens.
     */
    String callId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_group);
        // The context held by this CallApi is the one handed to the request sender when the call
        // button is pressed.
        callHelper = new CallApi(this);
        toolbar = (Toolbar) findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        // Home and up are both disabled, so the toolbar shows no back arrow on this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        recyclerView = (SuperRecyclerView) findViewById(R.id.list);
        addButton = (ImageView) findViewById(R.id.btnAdd);
        callButton = (ImageView) findViewById(R.id.btnCall);

        // Starts as an empty list so the adapter still gets a list when no group, or no members,
        // load.
        members = new ArrayList<>();

        addButton.setOnClickListener(this);
        callButton.setOnClickListener(this);

        // get group info
        groupDatabase = new CallHistoryDao(this);
        if (getIntent().getExtras() != null) {
            // -1 marks a missing extra. Any other id is looked up with loadGroup, which may still
            // return null.
            int groupId = getIntent().getIntExtra("GroupID", -1);
            if (groupId != -1) {
                group = groupDatabase.loadGroup(groupId);
            }
            if (group != null) {
                String title = getResources().getString(R.string.detail_group_title_group);
                // The title is the group label followed by a space and the id, so group 7 gives
                // the label then " 7".
                title = title + " " + String.valueOf(group.groupId);
                getSupportActionBar().setTitle(title);
            }
            // Members are loaded only when numberMembers parses to a positive integer. Otherwise
            // the call button is hidden.
            if (group != null && Integer.valueOf(group.numberMembers) > 0) {
                members = groupDatabase.loadGroupMembers(group.groupId);
            } else {
                ((View) callButton.getParent()).setVisibility(View.GONE);
            }
        }
        // The adapter is built after members may have been replaced by loadGroupMembers, so it
        // wraps whichever list ended up in the field.
        membersAdapter = new MemberAdapter(this, members, this, this);

        TextView emptyView = (TextView) recyclerView.getEmptyView().findViewById(
                R.id.txtEmpty);
        emptyView.setText(getString(R.string.detail_group_no_member));

        // A grid with one column lays the members out as a single vertical list.
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(membersAdapter);
        registerForContextMenu(recyclerView);

        IntentFilter groupFilter = new IntentFilter();
        groupFilter.addAction(actionUpdateGroup);
        updateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                DetailGroupActivity.this.groupDatabase = new CallHistoryDao(
                        DetailGroupActivity.this);
                MemberAdapter adapter = membersAdapter;
                // The list is cleared and redrawn before the reload. The reloaded members are then
                // appended at the current size, which is 0 after the clear, so three reloaded
                // members give notifyItemRangeInserted(0, 3).
                adapter.items.clear();
                adapter.notifyDataSetChanged();
                ArrayList<Contact> arrayMembers = groupDatabase.loadGroupMembers(group.groupId);
                int size = adapter.items.size();
                adapter.items.addAll(size, arrayMembers);
                adapter.notifyItemRangeInserted(size, arrayMembers.size());
                // The call button's visibility follows the members field, not the freshly loaded
                // arrayMembers list.
                if (members != null && members.size() > 0) {
                    ((View) callButton.getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((View) callButton.getParent()).setVisibility(View.GONE);
                }
            }
        };
        // Registered once per onCreate. The matching unregister happens in onDestroy when the
        // receiver is non-null.
        AppController.registerPrivateReceiver(this, updateReceiver, groupFilter);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Finishing an open action mode on destroy takes the adapter out of selection mode through
        // onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.btnAdd:
            // With no group loaded there is nothing to add members to.
            if (group == null) break;
            intent = new Intent(this, UpdateGroupActivity.class);
            // Passes the group's id as "GroupID", the same key this screen reads.
            intent.putExtra("GroupID", group.groupId);
            startActivity(intent);
            break;
            case R.id.btnCall:
                // Two checks run before any request: device network first, then
                // CallState.networkConnected for the server link. Each failure shows its own toast
                // and sends nothing.
                if (!CallUtils.isNetworkAvailable(this)) {
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.toast_no_internet),
                            Toast.LENGTH_LONG).show();
                } else if (!CallState.networkConnected) {
                    Toast.makeText(
                            this,
                            getResources().getString(R.string.toast_no_connect_server),
                            Toast.LENGTH_LONG).show();
                } else {
                    // ask the server for a call id, then call all group members with it
                    CallApi api = callHelper;
                    // CallIdCallback receives the id from the server and then places the
                    // call to all members.
                    CallIdCallback messageCallback = new CallIdCallback(this);
                    // The success and error listeners are both built from the same api and the
                    // same CallIdCallback.
                    CallToSuccessListener responseListener = new CallToSuccessListener(api, messageCallback);
                    CallToErrorListener errorListener = new CallToErrorListener(api, messageCallback);
                    new StringRequestSender(api.context, "http://203.0.113.2:8081/mk_r", null, null,
                            responseListener, errorListener, true, "mk_r");
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A tap only toggles a member while the adapter is in selection mode; outside it a tap
        // does nothing. updateSelectionState recounts before the whole list is redrawn.
        Contact member = members.get(position);
        if (membersAdapter.selectionMode) {
            member.selected = !member.selected;
            updateSelectionState();
            membersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemLongClick(final int position) {
        // A negative position is dropped before members.get could be called with it.
        if (position < 0) {
            return;
        }
        Contact contact = members.get(position);
        // Two or more members use multi-select, a single member goes straight to a delete dialog,
        // and an empty list does nothing.
        if (members.size() > 1) {
            if (!membersAdapter.selectionMode) {
                // Entering selection clears every other member's flag first, so only the pressed
                // member starts selected. startSupportActionMode then runs onCreateActionMode and
                // onPrepareActionMode, which switches the adapter into selection mode.
                for (int index = 0; index < members.size(); index++) {
                    members.get(index).selected = false;
                }
                contact.selected = true;
                actionMode = startSupportActionMode(actionModeCallback);
                updateSelectionState();
            } else {
                // While already selecting, a long press toggles the member just like a tap does.
                contact.selected = !contact.selected;
                membersAdapter.notifyDataSetChanged();
                updateSelectionState();
            }
        } else if (members.size() == 1) {
            DialogInterface.OnClickListener deleteMemberListener
                    = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Deleting the sole member stores an empty list_members array with a member
                    // count of 0.
                    String groupId = String.valueOf(group.groupId);
                    JSONObject objectJSON = new JSONObject();
                    JSONArray membersJson = new JSONArray();
                    int updatedRows = 0;
                    try {
                        objectJSON.put("list_members", membersJson);
                        // If building the JSON fails, updatedRows stays 0 and the failure toast is
                        // shown.
                        updatedRows = groupDatabase.updateGroupMembers(groupId, objectJSON.toString(), 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (updatedRows > 0) {
                        Toast.makeText(
                                DetailGroupActivity.this,
                                getResources().getString(
                                        R.string.detail_group_delete_sucess),
                                Toast.LENGTH_LONG).show();
                        // The row is removed by the position captured when the long press
                        // happened. The call button is hidden because no members remain.
                        membersAdapter.removeItem(position);
                        ((View) callButton.getParent()).setVisibility(View.GONE);
                    } else {
                        Toast.makeText(
                                DetailGroupActivity.this,
                                getResources().getString(
                                        R.string.detail_group_delete_unsucess),
                                Toast.LENGTH_LONG).show();
                    }

                }
            };
            // deleteMemberListener is the only listener passed, so the stored list changes only
            // when it runs.
            DialogUtil.showTwoButtonDialog(getResources().getString(
                    R.string.detail_group_dialog_title_delete_member), getResources()
                    .getString(R.string.detail_group_dialog_message_delete),
                    getResources().getString(R.string.detail_group_btn_ok),
                    getResources().getString(R.string.detail_group_btn_cancle),
                    deleteMemberListener, this);
        }

    }

    /**
     * Both items are captured in onCreateActionMode and stay null until then, which is why
     * updateSelectionState checks them before use.
     */
    private MenuItem selectAllItem;
    private MenuItem deselectAllItem;
    /**
     * Null until a long press starts selection. It is finished after a successful bulk delete and
     * in onDestroy.
     */
    private ActionMode actionMode;
    /**
     * Recomputed by updateSelectionState. The delete action asks for confirmation only when it is
     * above 0.
     */
    private int selectedCount = 0;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // While selecting, the containers of both bottom buttons are hidden so neither a call
            // nor an add can start mid-selection.
            membersAdapter.setSelectionMode(true);
            ((View) callButton.getParent()).setVisibility(View.GONE);
            ((View) addButton.getParent()).setVisibility(View.GONE);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving selection always restores the add button, but restores the call button only
            // when members remain.
            membersAdapter.setSelectionMode(false);
            if (members != null && members.size() > 0) {
                ((View) callButton.getParent()).setVisibility(View.VISIBLE);
            }
            ((View) addButton.getParent()).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.context_menu, menu);
            // These two items are toggled by updateSelectionState so that only one of them shows
            // at a time.
            selectAllItem = menu.findItem(R.id.select_all);
            deselectAllItem = menu.findItem(R.id.deselect_all);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode action, MenuItem item) {
            int itemID = item.getItemId();
            switch (itemID) {
            case R.id.del:
                if (selectedCount > 0) {
                    DialogInterface.OnClickListener deleteMemberListener
                            = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The JSON keeps the unselected members, each with its email and
                            // number_register, so it describes the list that survives. Five
                            // members with two selected store three entries with a count of 3.
                            String groupId = String.valueOf(group.groupId);
                            JSONObject objectJSON = new JSONObject();
                            JSONArray membersJson = new JSONArray();
                            for (int index = 0; index < members.size();
                                    index++) {
                                if (!members.get(index).selected) {
                                    Contact member = members.get(index);
                                    JSONObject contactJSON = new JSONObject();
                                    try {
                                        contactJSON.put("email",
                                                member.email);
                                        contactJSON.put("number_register",
                                                member.numberRegister);
                                        membersJson.put(contactJSON);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            try {
                                objectJSON.put("list_members", membersJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The count passed alongside the JSON is the number of kept entries,
                            // not the number deleted.
                            int updatedRows = groupDatabase.updateGroupMembers(
                                    groupId, objectJSON.toString(), membersJson.length());
                            if (updatedRows > 0) {
                                // Rows are removed only after the store reports updated rows.
                                // After each removal the index steps back one, so the entry now at
                                // that index is checked next rather than skipped.
                                for (int index = 0; index < members.size();
                                        index++) {
                                    if (members.get(index).selected) {
                                        membersAdapter.removeItem(index);
                                        index--;
                                    }
                                }
                                Toast.makeText(
                                        DetailGroupActivity.this,
                                        getResources().getString(
                                                R.string.detail_group_delete_sucess),
                                        Toast.LENGTH_LONG).show();
                                // When no member was kept, the call button stays hidden.
                                if (membersJson.length() == 0) {
                                    ((View) callButton.getParent()).setVisibility(View.GONE);
                                }
                                // Finishing the action mode runs onDestroyActionMode, which
                                // restores the add button and, if members remain, the call button.
                                actionMode.finish();
                            } else {
                                Toast.makeText(
                                        DetailGroupActivity.this,
                                        getResources().getString(
                                                R.string.detail_group_delete_unsucess),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    DialogUtil.showTwoButtonDialog(getResources().getString(
                            R.string.detail_group_dialog_title_delete_member),
                            getResources().getString(
                                    R.string.detail_group_dialog_message_delete),
                            getResources().getString(R.string.detail_group_btn_ok),
                            getResources()
                            .getString(R.string.detail_group_btn_cancle),
                            deleteMemberListener, DetailGroupActivity.this);
                }
                return true;
            case R.id.select_all:
                // Marks every member and redraws. updateSelectionState then swaps which of
                // select-all and deselect-all is visible.
                for (int index = 0; index < members.size(); index++) {
                    members.get(index).selected = true;
                }
                membersAdapter.notifyDataSetChanged();
                updateSelectionState();
                return true;
            case R.id.deselect_all:
                for (int index = 0; index < members.size(); index++) {
                    members.get(index).selected = false;
                }
                membersAdapter.notifyDataSetChanged();
                updateSelectionState();
                return true;
            }
            // Any other menu item is still reported as handled.
            return true;
        }
    };
    /**
     * Counts selected members and shows the count in the action-mode title, so 2 of 5 selected
     * gives "2/5". Deselect-all shows only when every member is selected, otherwise select-all
     * shows; with an empty list 0 equals 0, so deselect-all shows.
     */
    private void updateSelectionState() {
        selectedCount = 0;
        for (int i = 0; i < members.size(); i ++) {
            if (members.get(i).selected) {
                selectedCount ++;
            }
        }
        if (actionMode != null) {
            actionMode.setTitle(selectedCount + "/" + members.size());
        }
        if (selectedCount == members.size()) {
            if (deselectAllItem != null) {
                deselectAllItem.setVisible(true);
            }
            if (selectAllItem != null) {
                selectAllItem.setVisible(false);
            }
        } else {
            if (deselectAllItem != null) {
                deselectAllItem.setVisible(false);
            }
            if (selectAllItem != null) {
                selectAllItem.setVisible(true);
            }
        }
    }

    /**
     * Receives the server's answer to the call-id request and, on success, starts the call to
     * every member.
     */
    static final class CallIdCallback implements CallApi.MessageCallback {

        final DetailGroupActivity activity;

        CallIdCallback(DetailGroupActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onResult(boolean callSuccess, String sipId) {
            // A failed request or an empty id stops here with no toast.
            if (callSuccess && !TextUtils.isEmpty(sipId)) {
                // callId is stored on the activity first because GroupCallCallback reads it back
                // for the calling screen and the tracked event.
                activity.callId = sipId;
                StringBuilder strBuilder = new StringBuilder();
                int memberSize = activity.members.size();
                // Joins each member's trimmed numberRegister with underscores and no trailing
                // separator, so numbers 101, 102 and 103 give "101_102_103".
                for (int index = 0; index < memberSize; index++) {
                    String comma = "";
                    if (index != memberSize - 1) {
                        comma = "_";
                    }
                    strBuilder.append(String.valueOf(
                            activity.members.get(index).numberRegister.trim()));
                    strBuilder.append(comma);
                }
                // The joined numbers go out together with the stored call id, and
                // GroupCallCallback receives the result.
                activity.callHelper.callTo(activity.callId, strBuilder.toString(),
                        new GroupCallCallback(activity));
            }
        }
    }

    /**
     * Receives the result of placing the group call. On success it opens CallingActivity with the
     * server call id and the group id, and on failure it shows a toast.
     */
    static final class GroupCallCallback implements CallApi.BoolCallback {

        /**
         * Kept so the callback can start the next screen and read callId and group from the
         * activity.
         */
        final DetailGroupActivity activity;

        GroupCallCallback(DetailGroupActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onResult(boolean callSuccess) {
            if (callSuccess) {
                Intent intent = new Intent(this.activity, CallingActivity.class);
                intent.putExtra(CallState.outCallKey, activity.callId);
                intent.putExtra("GroupID", activity.group.groupId);
                // The calling screen is started first and the event is tracked after it. The
                // return skips the failure toast below.
                activity.startActivity(intent);
                AppController.getInstance().trackEvent("Group", "call group", activity.callId);
                return;
            }
            Toast.makeText(this.activity.getApplicationContext(),
                    this.activity.getResources().getString(R.string.toast_call_yours),
                    Toast.LENGTH_LONG).show();
        }
    }
}
