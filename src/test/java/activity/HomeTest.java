/*
 * Drives the home screen under Robolectric. Each test either stores an account and launches, or
 * goes through the splash screen. The tests then check the pager's five tabs, the Settings tab,
 * the intents that pick a tab or start a call, and the screens opened from Settings. page(...) is
 * called with an event name and its argument list, and lastScript() reads the script sent back. So
 * most steps idle the main looper or poll with idleUntil before they assert.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import data.Account;
import support.AppTestBase;
import util.CallState;
import util.CallUtils;

public class HomeTest extends AppTestBase {

    /**
     * Saving the account before launch makes the start end on HomeActivity rather than
     * LoginActivity, as StartTest checks; the cast throws if another screen comes up.
     */
    private HomeActivity home() throws Exception {
        CallUtils.saveAccount(RuntimeEnvironment.getApplication(), new Account("0912000001", "secret1"));
        return (HomeActivity) launch();
    }

    /**
     * Reads the pager's selected index; tabs are numbered from 0 in the order
     * tabsHoldTheFiveScreens walks them.
     */
    private static int tab(HomeActivity home) {
        return ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void tabsHoldTheFiveScreens() throws Exception {
        HomeActivity home = home();
        assertEquals(0, tab(home));
        // One view id expected in each tab's page, indexed by tab position 0 to 4.
        int[] views = {R.id.bt_call_number, R.id.btn_contactFPT, R.id.btnAdd, R.id.list, R.id.ll_logout};
        for (int i = 0; i < views.length; i++) {
            openTab(home, i);
            // Pages are looked up by the tag a FragmentPagerAdapter gives them,
            // android:switcher:<pager id>:<position>. The lookup holds only while the pager uses
            // that adapter and the tab's page has been created.
            seen(home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i)
                    .getView().findViewById(views[i]));
        }
    }

    /**
     * True once any line logged under the GoogleAnalytics tag records a screen view for Settings.
     * It depends on ShadowLog capturing the tracker's log output.
     */
    private static boolean settingsScreenViewed() {
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream()
                .anyMatch(l -> l.msg.contains("screenview") && l.msg.contains("Screen: Settings"));
    }

    @Test
    public void settingsShowsTheIdAndTheConnection() throws Exception {
        HomeActivity home = home();
        assertFalse(settingsScreenViewed());  // a tab's screen hit is made when the user opens it
        openTab(home, 4);
        assertTrue(settingsScreenViewed());
        // The user id shown is the stored account's phone number. The status label reads offline
        // until a status event arrives.
        assertEquals("0912000001", seenText(home.findViewById(R.id.txt_user)));
        TextView status = home.findViewById(R.id.txt_status);
        assertEquals(home.getString(R.string.settings_status_offline), seenText(status));
        // An onChangeStatus event carrying true switches the label to online while the tab stays
        // open.
        page("onChangeStatus", "[true]");
        assertEquals(home.getString(R.string.settings_status_online), seenText(status));
    }

    @Test
    public void extrasChooseTheTabOrPlaceTheCall() throws Exception {
        HomeActivity home = home();
        // The page is marked online first. The intents below go to the running activity through
        // onNewIntent rather than a new launch.
        page("onChangeStatus", "[true]");
        // action_key recent selects tab 3, email_key selects tab 1, and a call extra starts
        // CallingActivity with the number under CallState.outCallKey.
        home.onNewIntent(new Intent(home, HomeActivity.class).putExtra("action_key", "recent"));
        assertEquals(3, tab(home));
        home.onNewIntent(new Intent(home, HomeActivity.class).putExtra("email_key", "binh.tran@fcall.example"));
        assertEquals(1, tab(home));
        home.onNewIntent(new Intent(home, HomeActivity.class).putExtra("call", "0912000002"));
        assertEquals("0912000002", started(CallingActivity.class).getStringExtra(CallState.outCallKey));
    }

    @Test
    public void telLinkOnAColdStartIsCalledOnceThePageConnects() throws Exception {
        CallUtils.saveAccount(RuntimeEnvironment.getApplication(), new Account("0912000001", "secret1"));
        // The tel: link passes through the splash and web screens before Home. The two-second idle
        // covers the wait before Home is started.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0912000002"))).setup();
        start(nextStarted());
        page("onReady", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        start(started(HomeActivity.class));
        // No call starts before registration and an online status arrive; the number is held until
        // then.
        assertNull(started(CallingActivity.class));
        page("onRegistered", "['sip:0912000001@sip.example','sip.example','call-1']");
        page("onChangeStatus", "[true]");
        // Once the page is connected, the held number is dialled through the javascript call(...)
        // script.
        start(started(CallingActivity.class));
        idleUntil(() -> "javascript:call('0912000002')".equals(lastScript()));
        // A second online event must not start CallingActivity again for the same link.
        page("onChangeStatus", "[true]");
        assertNull(started(CallingActivity.class));
    }

    /**
     * NATIVE graphics mode draws views for real, which the pixel colour check at the end of this
     * test needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutSupportAndGuideOpenFromSettings() throws Exception {
        HomeActivity home = home();
        page("onChangeStatus", "[true]");
        openTab(home, 4);
        home.findViewById(R.id.ll_about).performClick();
        AboutActivity about = start(started(AboutActivity.class));
        // The about screen shows the version name, asserted as 5.0.
        assertEquals("5.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());

        home.findViewById(R.id.ll_support).performClick();
        SupportActivity support = start(started(SupportActivity.class));
        support.findViewById(R.id.ll_center).performClick();
        // The support centre entry places a call to the number asserted here, under the same
        // out-call key.
        assertEquals("100003", started(CallingActivity.class).getStringExtra(CallState.outCallKey));

        home.findViewById(R.id.ll_userGuide).performClick();
        UserGuideActivity guide = start(started(UserGuideActivity.class));
        ViewPager pages = guide.findViewById(R.id.pager);
        // The guide has nine pages. Each page's fragment carries its index in the position
        // argument, which is how page 2's view is found below.
        assertEquals(9, pages.getAdapter().getCount());
        pages.setCurrentItem(1, false);
        View page2 = guide.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("position") == 1).findFirst().get().getView();
        idleUntil(() -> colourSeen(page2.findViewById(R.id.img_step)) == 0xE91E63);  // g2; the layout shows g1
    }
}
