package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.fpt.radvideovoicecall.v5.R;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import activity.CallingActivity;
import activity.DetailCallActivity;
import activity.HomeActivity;
import app.database.CallHistoryDao;
import data.Account;
import data.CallHistoryItem;
import de.codecrafters.tableview.TableView;
import support.AppTestBase;
import util.CallState;
import util.CallUtils;
import util.DialogUtil;
import widget.recyclerview.SuperRecyclerView;

public class RecentTest extends AppTestBase {

    private HomeActivity home;
    private SuperRecyclerView recent;

    /**
     * Captured during `logIn` while it is still posted, because opening the recent tab removes
     * notification 3009, and the first test later reads the notice's tap intent.
     */
    private Notification missedNotice;

    /** Logs in; the server has two missed calls for this account, which the user is told of. */
    private void logIn() throws Exception {
        home = loggedInHome();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the login's server reply has produced notification 3009 and keeps it in the
        // field as the condition is checked.
        idleUntil(() -> (missedNotice = shadowOf(notifications).getNotification(3009)) != null);
        // Tab index 3 is where the recent-calls fragment lives. The fragment is found by type
        // rather than position, and `get()` throws if no such fragment is attached.
        openTab(home, 3);
        recent = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecentCallFragment).findFirst().get().getView().findViewById(R.id.list);
    }

    private static String name(View row) {
        // `seenText` asserts the view is shown on screen, so a row whose name is scrolled off or
        // hidden fails here instead of returning stale text.
        return seenText(row.findViewById(R.id.tv_name_his));
    }

    private void store(String name, String number, int type) {
        CallHistoryItem call = new CallHistoryItem(name, number, "16/12/2026", "10:00 AM", "");
        call.type = type;
        // Writes to the call-history database directly, without going through a real call.
        new CallHistoryDao(home).insertCall(call);
        // The assertions that follow each `store` read the list without waiting, so the refresh
        // must be processed within this idle.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void missedCallsFromTheServerArriveListedAndNotified() throws Exception {
        logIn();
        // Two rows come from the two missed calls the server holds for this account.
        idleUntil(() -> rows(recent) == 2);
        assertEquals("cuong.le", name(row(recent, 0)));  // newest first
        Intent open = shadowOf(missedNotice.contentIntent).getSavedIntent();
        assertEquals("recent", open.getStringExtra("action_key"));
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(3009));  // seen once the tab is open

        // The same number stored twice shows as one row, with the name cut at the @ and the count
        // appended in parentheses. That row plus the two server rows gives the 3 asserted below.
        store("binh.tran@fcall.example", "0912000002", 2);
        store("binh.tran@fcall.example", "0912000002", 2);  // a repeat merges with its count
        assertEquals(3, rows(recent));
        assertEquals("binh.tran (2)", name(row(recent, 0)));
        // Tapping a row starts `CallingActivity` with that row's number as the outgoing-call
        // extra.
        row(recent, 0).performClick();
        assertEquals("0912000002", started(CallingActivity.class).getStringExtra(CallState.outCallKey));
    }

    @Test
    public void callsAreDeletedOneBySelectionOrAll() throws Exception {
        logIn();
        idleUntil(() -> rows(recent) == 2);
        store("dung.pham@fcall.example", "0912000004", 1);
        assertEquals(3, rows(recent));
        // A long click starts selection mode with that row selected, and the title reads
        // selected/total, here 1 of 3.
        row(recent, 0).performLongClick();
        RecentCallFragment fragment = (RecentCallFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecentCallFragment).findFirst().get();
        // The fragment keeps its action mode in a private field, read by reflection. Renaming the
        // field breaks this test at `getDeclaredField`.
        Field field = RecentCallFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(fragment);
        assertEquals("1/3", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.select_all, 0);
        assertEquals("3/3", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.deselect_all, 0);
        row(recent, 1).performLongClick();
        assertEquals("1/3", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.del, 0);
        // `DialogUtil.alertDialog` is static and starts null after `resetProcess`, so non-null
        // means the confirm dialog was created.
        idleUntil(() -> DialogUtil.alertDialog != null);
        DialogUtil.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rows(recent) == 2);
        // Checks that the deletion also reached the database, not just the adapter.
        assertEquals(2, new CallHistoryDao(home).loadCalls().size());

        row(recent, 0).performLongClick();
        // Re-read because the earlier mode ended with the deletion and a new long click made a new
        // one.
        mode = (ActionMode) field.get(fragment);
        mode.getMenu().performIdentifierAction(R.id.select_all, 0);
        mode.getMenu().performIdentifierAction(R.id.del, 0);
        // The static dialog from the first deletion is still set, so waiting for non-null would
        // pass at once. Waiting for `isShowing` waits for the new confirm dialog.
        idleUntil(() -> DialogUtil.alertDialog.isShowing());
        DialogUtil.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rows(recent) == 0);
        assertEquals(home.getString(R.string.recent_no_recent), seenText(recent.findViewById(R.id.txtEmpty)));
        // With the list emptied, a new call still appears without reopening the tab.
        store("dung.pham@fcall.example", "0912000004", 1);  // a call ends while the tab is open
        assertEquals("dung.pham", name(row(recent, 0)));
    }

    @Test
    public void callQualityRecordShowsOnTheDetailScreen() throws Exception {
        logIn();
        idleUntil(() -> rows(recent) == 2);
        // Places a call and feeds the page's events for it, as the call screen would receive them.
        CallUtils.callNumber(home, "0912000002", "binh.tran@fcall.example", null);
        CallingActivity call = start(started(CallingActivity.class));
        page("onAccepted", "['call-q']");
        // Twelve statistics updates whose first and third values grow linearly: i=1 sends 12800
        // and 50, and i=12 sends 153600 and 600.
        for (int i = 1; i <= 12; i++) {
            page("onStatsUpdate", "[" + 12800 * i + ",'6400'," + 50 * i + ",40]");
        }
        page("onTimeUpdate", "[3,'x']");
        // One local candidate and, next, two remote ones. The tables below are expected to hold
        // one child more than each count.
        page("onListReceived", "[[{'address':'10.0.0.5','protocol':'udp','port':'5000','foundation':'1','priority':'2130706431','type':'host','component':'1'}]]");
        page("onHistoryReceived", "[[{'address':'198.51.100.7','protocol':'udp','port':'6000','foundation':'2','priority':'1694498815','type':'srflx','component':'1'},"
                + "{'address':'198.51.100.8','protocol':'tcp','port':'6001','foundation':'3','priority':'1','type':'relay','component':'1'}]]");
        page("onTerminated", "['bye','call-q']");
        idleUntil(call::isFinishing);
        // Android's teardown of the finished call screen. After it, the list waits for a third
        // row, the ended call, beside the two server rows.
        destroy(call);
        idleUntil(() -> rows(recent) == 3);

        row(recent, 0).findViewById(R.id.btn_detail).performClick();
        // A one-element array lets the lambda store the intent it finds while the variable stays
        // effectively final.
        Intent[] detail = new Intent[1];
        idleUntil(() -> (detail[0] = started(DetailCallActivity.class)) != null);
        DetailCallActivity screen = start(detail[0]);
        assertEquals("4.5", seenText(screen.findViewById(R.id.txt_mos)));
        assertEquals(screen.getString(R.string.detail_call_bitrate_send) + ": 650 " + screen.getString(R.string.detail_call_kbit),
                seenText(screen.findViewById(R.id.txt_Bitrate_sent)));
        assertEquals(screen.getString(R.string.detail_call_packet_send) + ": 325",
                seenText(screen.findViewById(R.id.txt_Packet_sent)));
        assertEquals(screen.getString(R.string.detail_call_packet_received) + ": 40",
                seenText(screen.findViewById(R.id.txt_Packet_recv)));
        assertNotNull(((LineChart) screen.findViewById(R.id.chart_Bitrate_recv)).getData());
        assertEquals(1 + 1, ((TableView<?>) screen.findViewById(R.id.tableView_local)).getChildCount());
        assertEquals(1 + 2, ((TableView<?>) screen.findViewById(R.id.tableView_remote)).getChildCount());
        assertTrue(seenText(screen.findViewById(R.id.txtDuration)).contains("12"));
        screen.findViewById(R.id.btnIPPhone).performClick();
        assertEquals("1002", started(CallingActivity.class).getStringExtra(CallState.outCallKey));
    }
}
