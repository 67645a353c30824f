/*
 * Exercises incoming calls. An onInvite page event opens CallingActivity in its ringing state, and
 * the tests then accept the call, end it by a missed-call push, cancel it before its screen opens,
 * or cut it with a phone call. Call history is read back through CallHistoryDao after the screen
 * is destroyed. Pushes are fed straight into MyGcmListenerService.onMessageReceived. The new-call
 * push test also covers a cold start through the splash and web screens.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import app.database.CallHistoryDao;
import data.Account;
import data.CallHistoryItem;
import service.MyGcmListenerService;
import support.AppTestBase;
import util.CallUtils;

public class IncomingCallTest extends AppTestBase {

    /**
     * Only wraps loggedInHome; these tests do not need the activity it returns.
     */
    private void loggedIn() throws Exception {
        loggedInHome();
    }

    private CallingActivity invite(String keyData) throws Exception {
        // The invite carries the caller's URI twice, plus a key. Later events such as onTerminated
        // name that key to refer to the same call.
        page("onInvite", "['sip:0912000002@sip.example','sip:0912000002@sip.example','" + keyData + "']");
        Intent ring = started(CallingActivity.class);
        return start(ring);
    }

    /**
     * Returns the last element of the list loadCalls gives. If no call was saved, get(-1) throws
     * an IndexOutOfBoundsException.
     */
    private static CallHistoryItem lastCall() {
        ArrayList<CallHistoryItem> calls = new CallHistoryDao(RuntimeEnvironment.getApplication()).loadCalls();
        return calls.get(calls.size() - 1);
    }

    /**
     * Builds a unicast push in the shape the listener service receives. The title picks the
     * action; the tests use Miss call and New call. A new service instance is created for each
     * push.
     */
    private static void push(String title) {
        Bundle data = new Bundle();
        data.putString("type", "PUSH UNICAST");
        data.putString("title", title);
        data.putString("from_user", "0912000002");
        data.putString("time", "1700000000");
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
    }

    @Test
    public void inviteRingsShowsTheCallerAndIsAccepted() throws Exception {
        loggedIn();
        CallingActivity call = invite("k1");
        assertTrue(!call.isFinishing());
        seen(call.findViewById(R.id.img_accepted));
        assertEquals(call.getString(R.string.calling_incoming_call), seenText(call.findViewById(R.id.tv_type_call)));
        // The caller's name fills in after the screen is shown, so the test polls for it instead
        // of asserting at once.
        idleUntil(() -> "binh.tran".equals(((TextView) call.findViewById(R.id.tv_name_outcoming)).getText().toString()));

        call.findViewById(R.id.img_accepted).performClick();
        // Accepting sends the javascript accept() script. The screen switches to the call timer
        // only after the page replies with onAccepted.
        idleUntil(() -> "javascript:accept()".equals(lastScript()));
        page("onAccepted", "['call-9']");
        assertFalse(call.findViewById(R.id.tv_type_call).isShown());  // the timer takes the status's place
        // 2.1 seconds of looper time advance the per-second timer by two ticks, shown as 00:00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:00:02", seenText(call.findViewById(R.id.tv_time_call)));
        page("onTerminated", "['bye','k1']");
        // The history row is checked after destroy; this answered call is stored with type 1.
        destroy(call);
        assertEquals(1, lastCall().type);
        assertEquals("0912000002", lastCall().number);
    }

    @Test
    public void missedCallPushEndsTheRingingScreenUnanswered() throws Exception {
        loggedIn();
        CallingActivity call = invite("k2");
        // The missed-call push finishes the ringing screen on the next looper idle. That call is
        // then stored with type 3.
        push("Miss call");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isFinishing());
        destroy(call);
        assertEquals(3, lastCall().type);
    }

    @Test
    public void callEndedBeforeItsScreenOpenedEndsThatScreen() throws Exception {
        loggedIn();
        // The terminate event names key k3 before any screen exists for it. The screen opened
        // afterwards for the same key must close itself and toast the missed-call message.
        page("onTerminated", "['cancel','k3']");
        CallingActivity call = invite("k3");
        idleUntil(call::isFinishing);
        assertEquals(call.getString(R.string.calling_msg_call_missed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newCallPushStartsTheAppOrWakesTheOpenOne() throws Exception {
        CallUtils.saveAccount(RuntimeEnvironment.getApplication(), new Account("0912000001", "secret1"));
        push("New call");
        Intent splash = started(SplashActivity.class);
        // With no screen running, the push starts the splash screen with force_splash_key set. The
        // splash passes the flag on to WebViewActivity.
        assertTrue(splash.getBooleanExtra("force_splash_key", false));
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent web = started(WebViewActivity.class);
        assertTrue(web.getBooleanExtra("force_splash_key", false));
        start(web);
        page("onReady", "[]");
        shadowOf(Looper.getMainLooper()).idle();  // no splash delay
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());

        push("New call");  // the app is open now: it is told it is ready, and opens Home again
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(HomeActivity.class));
    }

    @Test
    public void phoneCallTakenDuringAnAppCallEndsIt() throws Exception {
        loggedIn();
        CallingActivity call = invite("k4");
        // Two PHONE_STATE broadcasts are sent, then the call state is set to OFFHOOK. The app must
        // send exactly one CALL_STATE_OFFHOOK broadcast and end its call with the phone-call
        // toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));  // it rings, then
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "CALL_STATE_OFFHOOK".equals(i.getAction())).count());  // told once
        assertTrue(call.isFinishing());
        assertEquals(call.getString(R.string.calling_msg_phone_call), ShadowToast.getTextOfLatestToast());
    }
}
