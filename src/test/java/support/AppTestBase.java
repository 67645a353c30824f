package support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.fpt.radvideovoicecall.v5.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import activity.HomeActivity;
import activity.SplashActivity;
import activity.WebViewActivity;
import application.ActivityLifecycleTracker;
import data.Account;
import application.AnalyticsTrackers;
import application.AppController;
import io.fpt.lib.FCallActivity;
import standin.StandInServer;
import util.CallState;
import util.CallUtils;
import util.DialogUtil;
import widget.recyclerview.SuperRecyclerView;

/**
 * Runs the app under Robolectric with the stand-in server up and the "fcall.server" setting
 * pointing at it. The page's part (cordova.exec) goes through the plugin manager, as BUILD.md says.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;

    /** The app's requests not yet answered and handled, counted from the test's start. */
    protected final int[] unanswered = {0};

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("stubs/server/standin/subscribers.json");
        System.setProperty("fcall.server", server.baseUrl());
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) ->
                unanswered[0] += event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1
                        : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0);
    }

    @After
    public void resetProcess() throws Exception {
        server.stop();
        controllers.clear();
        AppController.getInstance().getRequestQueue().stop();
        // Statics live as long as the process; each test is a new process.
        Field trackers = AnalyticsTrackers.class.getDeclaredField("instance");
        trackers.setAccessible(true);
        trackers.set(null, null);
        for (Field f : CallState.class.getFields()) {
            if (f.getType() == boolean.class) f.setBoolean(null, false);
        }
        CallState.phoneContacts.clear();
        CallState.directoryContacts.clear();
        CallState.favouriteContacts.clear();
        CallState.userLogin = "";
        CallState.userPassword = "";
        CallState.gcmToken = "";
        CallState.callId = "";
        WebViewActivity.isActive = false;
        AppController.hiddenBroadcastSent = false;
        FCallActivity.webView = null;
        for (String counter : new String[]{"resumedCount", "pausedCount", "startedCount", "stoppedCount"}) {
            Field f = ActivityLifecycleTracker.class.getDeclaredField(counter);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
        for (Field f : DialogUtil.class.getFields()) {
            if (!f.getType().isPrimitive() && f.getType() != String[].class) f.set(null, null);
        }
    }

    /**
     * Starts the app as the launcher does: SplashActivity hands over to WebViewActivity, whose page
     * reports onReady; returns the screen it then opens.
     */
    public static Activity launch() throws Exception {
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        start(nextStarted());
        page("onReady", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return start(nextStarted());
    }

    /** Starts with a stored account, which the page registers; the page is connected. */
    public static HomeActivity loggedInHome() throws Exception {
        CallUtils.saveAccount(RuntimeEnvironment.getApplication(), new Account("0912000001", "secret1"));
        HomeActivity home = (HomeActivity) launch();
        page("onRegistered", "['sip:0912000001@sip.example','sip.example','call-1']");
        page("onChangeStatus", "[true]");
        return home;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds (server
     * replies arrive on it).
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The page reports an event, as cordova.exec(null, null, 'FCallEventPlugin', action, args). */
    public static void page(String action, String argsJson) {
        FCallActivity.webView.getPluginManager().exec("FCallEventPlugin", action, "cb", argsJson);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view as the user sees it: its screen laid out, the view shown on it with a size. */
    public static <T extends View> T seen(T view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);  // the user scrolls to it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Rect onScreen = new Rect();
        assertTrue("not on screen: " + view, view.isShown() && view.getGlobalVisibleRect(onScreen) && !onScreen.isEmpty());
        return view;
    }

    /** The colour the user sees in the middle of that view (real pixels need GraphicsMode NATIVE). */
    public static int colourSeen(View view) {
        Bitmap picture = Bitmap.createBitmap(seen(view).getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xFFFFFF;
    }

    /** The text the user sees in that view. */
    public static String seenText(View view) {
        return ((TextView) seen(view)).getText().toString();
    }

    /** The word the user sees on an icon button (laid over its image, last in their frame). */
    public static String word(View button) {
        ViewGroup frame = (ViewGroup) seen(button).getParent();
        return seenText(frame.getChildAt(frame.getChildCount() - 1));
    }

    /** The view of a list's row as the user sees it. */
    public static View row(SuperRecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.getRecyclerView().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not on screen", holder);
        return seen(holder.itemView);
    }

    /** The user taps that tab of the home screen. */
    public static void openTab(HomeActivity home, int index) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(index).select();
        ViewPager pager = home.findViewById(R.id.pager);
        for (int frame = 0; frame < 100 && pager.getScrollX() != pager.getWidth() * index; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();  // what each drawn frame does
        }
    }

    public static int rows(SuperRecyclerView list) {
        return list.getRecyclerView().getAdapter() == null ? 0 : list.getRecyclerView().getAdapter().getItemCount();
    }

    /** What the app last sent to its page. */
    public static String lastScript() {
        return shadowOf((WebView) FCallActivity.webView.getView()).getLastEvaluatedJavascript();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The latest start of that activity among those not yet taken, or null. */
    public static Intent started(Class<? extends Activity> cls) {
        Intent found = null;
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Starts the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Android's part once a screen has finished: it is destroyed. */
    public static void destroy(Activity activity) {
        controllers.remove(activity).pause().stop().destroy();
    }
}
