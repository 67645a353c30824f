/*
 * Exercises groups from the Groups tab, pager index 2, of a logged-in home screen. Groups are
 * created by searching for members in AddGroupActivity, and members are added and removed through
 * DetailGroupActivity and UpdateGroupActivity. Results are checked on screen and in
 * CallHistoryDao's stored groups and members; for group calls they are also checked in the
 * requests the server has received. Because the tests start each activity themselves, createGroup
 * and the in-call test hand activity results back by hand.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import app.database.CallHistoryDao;
import data.Account;
import data.Contact;
import data.ServerInfo;
import support.AppTestBase;
import util.CallState;
import util.CallUtils;
import util.DialogUtil;
import widget.recyclerview.SuperRecyclerView;

public class GroupTest extends AppTestBase {

    private HomeActivity home;

    private void openGroups() throws Exception {
        home = loggedInHome();
        openTab(home, 2);
    }

    private static SuperRecyclerView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    private static String firstNumber(SuperRecyclerView list) {
        // An empty list gives "", so a wait on this value keeps polling until the search results
        // arrive.
        return rows(list) == 0 ? "" : seenText(row(list, 0).findViewById(R.id.tv_number_registered));
    }

    /** Creates a group of the one subscriber each search finds; returns the Groups tab's list. */
    private SuperRecyclerView createGroup(String... searchAndNumber) throws Exception {
        seen(home.findViewById(R.id.btnAdd)).performClick();
        AddGroupActivity add = start(started(AddGroupActivity.class));
        // Arguments must come in pairs: a search text, then the number its first hit must show.
        for (int i = 0; i < searchAndNumber.length; i += 2) {
            String number = searchAndNumber[i + 1];
            ((EditText) add.findViewById(R.id.et_search_member)).setText(searchAndNumber[i]);
            idleUntil(() -> firstNumber(list(add)).equals(number));
            // Clicking the first row picks that subscriber as a member.
            row(list(add), 0).performClick();
        }
        add.findViewById(R.id.btnDone).performClick();
        assertTrue(add.isFinishing());
        // Fetched before the result is delivered, so the caller gets the same list that the tab
        // then refreshes.
        SuperRecyclerView groups = groupsList();
        // Android hands the result back to the Groups tab.
        home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof fragment.GroupFragment)
                .findFirst().get().onActivityResult(100, Activity.RESULT_OK, null);
        return groups;
    }

    private SuperRecyclerView groupsList() {
        // Finds the Groups fragment among the home screen's fragments and returns its list; it
        // throws if that fragment has not been created yet.
        return home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof fragment.GroupFragment)
                .findFirst().get().getView().findViewById(R.id.list);
    }

    @Test
    public void createAGroupFromSearchesWithoutOneself() throws Exception {
        openGroups();
        SuperRecyclerView groups = createGroup("nguyen", "0912000001", "tran", "0912000002");  // self, then Binh
        groups = createGroup("le van", "0912000003", "pham", "0912000004");
        // Each createGroup call adds one row.
        assertEquals(2, rows(groups));
        ArrayList<ServerInfo> stored = new CallHistoryDao(home).loadGroups();
        assertEquals("1", stored.get(0).numberMembers);  // oneself is left out
        assertEquals("2", stored.get(1).numberMembers);
        assertEquals("2 " + home.getResources().getQuantityString(R.plurals.group_members, 2),
                seenText(row(groups, 1).findViewById(R.id.tv_number_member)));

        // Dragging the list down hides the add button, dragging it back brings it again.
        FloatingActionButton add = home.findViewById(R.id.btnAdd);
        CoordinatorLayout tab = (CoordinatorLayout) add.getParent();
        View list = groups.getRecyclerView();
        // Each scroll is preceded by a start call so the coordinator accepts it; dy is 40 the
        // first time and -40 the second.
        tab.onStartNestedScroll(list, list, View.SCROLL_AXIS_VERTICAL);
        tab.onNestedScroll(list, 0, 40, 0, 0);
        idleUntil(() -> !add.isShown());
        tab.onStartNestedScroll(list, list, View.SCROLL_AXIS_VERTICAL);
        tab.onNestedScroll(list, 0, -40, 0, 0);
        idleUntil(add::isShown);
    }

    @Test
    public void searchWithNoHitSaysSo() throws Exception {
        openGroups();
        home.findViewById(R.id.btnAdd).performClick();
        AddGroupActivity add = start(started(AddGroupActivity.class));
        ((EditText) add.findViewById(R.id.et_search_member)).setText("tran");
        idleUntil(() -> firstNumber(list(add)).equals("0912000002"));
        ((EditText) add.findViewById(R.id.et_search_member)).setText("nobody");
        TextView empty = list(add).findViewById(R.id.txtEmpty);
        idleUntil(() -> rows(list(add)) == 0 && empty.isShown());
        assertEquals(add.getString(R.string.add_group_no_result), seenText(empty));
    }

    private DetailGroupActivity openGroupOfBinhAndCuong() throws Exception {
        openGroups();
        row(createGroup("tran", "0912000002", "le van", "0912000003"), 0).performClick();
        return start(started(DetailGroupActivity.class));
    }

    @Test
    public void editTheMembersOfAGroup() throws Exception {
        DetailGroupActivity detail = openGroupOfBinhAndCuong();
        assertEquals(2, rows(list(detail)));

        detail.findViewById(R.id.btnAdd).performClick();
        UpdateGroupActivity update = start(started(UpdateGroupActivity.class));
        ((EditText) update.findViewById(R.id.et_search_member)).setText("pham");
        idleUntil(() -> firstNumber(list(update)).equals("0912000004"));
        row(list(update), 0).performClick();
        update.findViewById(R.id.btnDone).performClick();
        idleUntil(() -> rows(list(detail)) == 3);  // ACTION_UPDATE_GROUP reloads the members

        // Read before deleting, to check later that exactly this member left the store.
        String removed = ((TextView) row(list(detail), 0).findViewById(R.id.tv_number_registered)).getText().toString();
        row(list(detail), 0).performLongClick();
        // The action mode is a private field, read by reflection so its delete item can be pressed
        // directly.
        Field field = DetailGroupActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(detail);
        mode.getMenu().performIdentifierAction(R.id.del, 0);
        // Deletion asks for confirmation through DialogUtil's shared dialog, and the positive
        // button confirms it.
        idleUntil(() -> DialogUtil.alertDialog != null);
        DialogUtil.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rows(list(detail)) == 2);
        // Checked in the store as well as on screen: two members are left, none of them the
        // removed one.
        ArrayList<Contact> stored = new CallHistoryDao(detail).loadGroupMembers(new CallHistoryDao(detail).loadGroups().get(0).groupId);
        assertEquals(2, stored.size());
        assertTrue(stored.stream().noneMatch(c -> c.numberRegister.equals(removed)));

        // A group that is no longer stored opens empty, with nothing to call or add to.
        DetailGroupActivity gone = start(new Intent(detail, DetailGroupActivity.class).putExtra("GroupID", 99));
        assertEquals(detail.getString(R.string.detail_group_no_member), seenText(list(gone).findViewById(R.id.txtEmpty)));
        assertFalse(gone.findViewById(R.id.btnCall).isShown());
        gone.findViewById(R.id.btnAdd).performClick();
        assertNull(started(UpdateGroupActivity.class));
    }

    @Test
    public void callTheGroup() throws Exception {
        DetailGroupActivity detail = openGroupOfBinhAndCuong();
        // The group call makes a call_to request to the server and opens CallingActivity with the
        // room name as the number to call.
        detail.findViewById(R.id.btnCall).performClick();
        Intent[] call = new Intent[1];
        idleUntil(() -> (call[0] = started(CallingActivity.class)) != null);
        assertEquals("room1", call[0].getStringExtra(CallState.outCallKey));
        assertTrue(server.requests.contains("GET /call_to"));
        CallingActivity screen = start(call[0]);
        idleUntil(() -> "javascript:call('room1')".equals(lastScript()));
        page("onAccepted", "['room1']");
        assertFalse(screen.findViewById(R.id.tv_type_call).isShown());  // the timer takes the status's place
        // Advances the looper clock by 2.1 seconds, so the call timer has ticked twice and shows
        // two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:00:02", seenText(screen.findViewById(R.id.tv_time_call)));

        // A member added during the call is called into the room.
        screen.findViewById(R.id.img_addCall).performClick();
        // Kept so the result below can be matched to this exact request.
        Intent addIntent = started(UpdateGroupActivity.class);
        UpdateGroupActivity update = start(addIntent);
        ((EditText) update.findViewById(R.id.et_search_member)).setText("pham");
        idleUntil(() -> firstNumber(list(update)).equals("0912000004"));
        row(list(update), 0).performClick();
        update.findViewById(R.id.btnDone).performClick();
        // Delivers the update screen's OK result to the call screen by hand; a second call_to
        // request shows that the new member was called into the room.
        shadowOf(screen).receiveResult(addIntent, Activity.RESULT_OK, null);
        idleUntil(() -> server.requests.stream().filter(r -> r.equals("GET /call_to")).count() == 2);
    }
}
