package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import activity.CallingActivity;
import activity.HomeActivity;
import activity.SplashActivity;
import application.AppController;
import data.Account;
import support.AppTestBase;
import util.CallState;
import util.CallUtils;
import util.DialogUtil;
import util.PrefsWriter;

public class PushAndBackgroundTest extends AppTestBase {

    private HomeActivity home;

    private void loggedIn() throws Exception {
        home = loggedInHome();
    }

    private static void token(String action) {
        // Runs the intent service's work synchronously on the test thread for the given action,
        // then drains the main looper so any posted follow-up is processed.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(action, null, RuntimeEnvironment.getApplication(), RegistrationIntentService.class)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushTokenIsFetchedKeptSentAtLoginAndDeleted() throws Exception {
        loggedIn();
        // Fetching a token stores it both in preferences under `GCM_token` and in
        // `CallState.gcmToken`. The login script then carries it twice, joined with " ANDROID ".
        token("fcall.RegistrationIntentService.action.GET");
        String token = PrefsWriter.getString(home, "GCM_token", "");
        assertFalse(token.isEmpty());
        assertEquals(token, CallState.gcmToken);
        assertTrue(lastScript().startsWith("javascript:login('0912000001','secret1','" + token + " ANDROID " + token + "',"));

        // A token refresh clears the stored token (the default "x" is not returned) and starts the
        // service with the GET action again.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        assertEquals("", PrefsWriter.getString(home, "GCM_token", "x"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started before it, so started services are skipped until
        // `RegistrationIntentService` is found.
        while (!started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("fcall.RegistrationIntentService.action.GET", started.getAction());

        // Deleting empties the in-memory token, and the following GET must yield a different one.
        token("fcall.RegistrationIntentService.action.DELETE");
        assertEquals("", CallState.gcmToken);
        token("fcall.RegistrationIntentService.action.GET");
        assertFalse(CallState.gcmToken.isEmpty());
        assertFalse(token.equals(CallState.gcmToken));  // a deleted token is not handed out again
    }

    @Test
    public void deviceInfoReachesTheServerAfterRegistering() throws Exception {
        // Set before login so the device record the app sends after registering carries this
        // token.
        CallState.gcmToken = "tok-1";
        loggedIn();
        idleUntil(() -> server.devices.containsKey("0912000001"));
        assertEquals("tok-1", server.devices.get("0912000001").getString("token"));
        assertTrue(server.devices.get("0912000001").getString("version").startsWith("Android "));
    }

    @Test
    public void noticesArePostedAndOpenTheSendersContact() throws Exception {
        loggedIn();
        Bundle multicast = new Bundle();
        // A multicast notice names its sender, while the broadcast has none. They are expected
        // under notification ids 3010 and 3011 respectively.
        multicast.putString("type", "PUSH MULTICAST");
        multicast.putString("body", "Meeting at 3");
        multicast.putString("from_user", "binh.tran@fcall.example");
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", multicast);
        Bundle broadcast = new Bundle();
        broadcast.putString("type", "PUSH BROADCAST");
        broadcast.putString("body", "Maintenance tonight");
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", broadcast);

        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getNotification(3010);
        assertEquals(home.getString(R.string.app_name), shadowOf(notice).getContentTitle().toString());
        assertEquals("Meeting at 3", shadowOf(notice).getContentText().toString());
        assertNotNull(shadowOf(manager).getNotification(3011));
        // Tapping the multicast notice reopens the app through `SplashActivity`, passing the
        // sender's address as `email_key`.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("binh.tran@fcall.example", tap.getStringExtra("email_key"));
    }

    @Test
    public void leavingAndComingBackHidesAndRegistersAgain() throws Exception {
        loggedIn();
        // Hiding the UI makes the app send `hidden()` to its page, and building any activity
        // afterwards makes it register again with the stored account.
        AppController.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:hidden()", lastScript());
        Robolectric.buildActivity(activity.AboutActivity.class).setup();  // the app comes back
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript().startsWith("javascript:registertoserver('0912000001','secret1',"));

        // A connectivity change while not registered registers again.
        page("onUnregistered", "[]");
        AppController.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:hidden()", lastScript());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript().startsWith("javascript:registertoserver("));
    }

    @Test
    public void afterACallTheRatingIsAskedOnceAndStored() throws Exception {
        loggedIn();
        CallUtils.callNumber(home, "0912000002", "", null);
        CallingActivity call = start(started(CallingActivity.class));
        page("onAccepted", "['call-r']");
        // Losing the connection mid-call is expected to leave a notification dialog as well as the
        // rating prompt.
        page("onLostConnect", "[]");
        page("onTerminated", "['bye','call-r']");
        idleUntil(call::isFinishing);
        destroy(call);
        Robolectric.buildActivity(activity.AboutActivity.class).setup();  // the next screen
        assertNotNull(DialogUtil.ratingDialog);
        assertTrue(DialogUtil.ratingDialog.isShowing());
        assertNotNull(DialogUtil.notificationDialog);  // the connection was lost during the call
        RatingBar stars = DialogUtil.ratingDialog.findViewById(R.id.ratingBar);
        // Four stars show the "very good" label and reach the server as a rating point of "8".
        stars.setRating(4);
        assertEquals(home.getString(R.string.rate_very_good),
                ((TextView) DialogUtil.ratingDialog.findViewById(R.id.txt_rating_des)).getText().toString());
        DialogUtil.ratingDialog.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> server.ratings.size() == 1);
        assertEquals("8", server.ratings.get(0).getString("rating_point"));

        // With the rating already sent, setting the pending flag and opening a screen again must
        // not show a new dialog.
        DialogUtil.ratingDialog = null;
        CallState.pendingRating = true;  // another call the same day
        Robolectric.buildActivity(activity.AboutActivity.class).setup();
        assertEquals(null, DialogUtil.ratingDialog);
    }

    @Test
    public void screenViewsAndEventsReachAnalytics() throws Exception {
        loggedIn();
        // Tab index 4 holds the about entry. The analytics log is expected to show the screen hit,
        // and after `trackScreen` an event hit in the Settings category.
        openTab(home, 4);
        home.findViewById(R.id.ll_about).performClick();
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("Screen: Keypad")));
        AppController.getInstance().trackScreen("Screen: Test");
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("&ec=Settings")));
    }
}
