/*
 * Drives a logged-in home screen through outgoing calls. It dials on the keypad and plays page
 * events such as onProgress, onAccepted, onRejected and onTerminated into CallingActivity. It then
 * checks the screen, the scripts sent back to the page and the history row that is stored.
 * openKeypad first reports the page's connection state, which decides whether calls are allowed at
 * all. dial presses the keypad buttons whose ids are bt_number followed by each character.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.database.CallHistoryDao;
import data.Account;
import data.CallHistoryItem;
import fragment.KeyPadFragment;
import support.AppTestBase;
import util.CallState;
import util.CallUtils;

public class CallTest extends AppTestBase {

    private HomeActivity home;
    private Intent calling;

    private void openKeypad(boolean connected) throws Exception {
        home = loggedInHome();
        // Sent as the page's onChangeStatus event; with false the keypad refuses to call, as the
        // refusal test checks.
        page("onChangeStatus", "[" + connected + "]");
    }

    private void dial(String number) {
        for (char c : number.toCharArray()) {
            // Looks each button up by its resource name, so dial only handles characters that have
            // a bt_number button, digits here.
            home.findViewById(home.getResources().getIdentifier("bt_number" + c, "id", home.getPackageName())).performClick();
        }
    }

    private CallingActivity callScreen() throws Exception {
        return start(started(CallingActivity.class));
    }

    private static String text(CallingActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    @Test
    public void callATypedNumberThroughItsProgressToHangUp() throws Exception {
        openKeypad(true);
        dial("0912000002");
        // Waits until the typed number has been matched to a subscriber and shown on the keypad
        // before pressing call.
        idleUntil(() -> "binh.tran".equals(((TextView) home.findViewById(R.id.txtEmail)).getText().toString()));
        home.findViewById(R.id.bt_call_number).performClick();
        CallingActivity call = callScreen();
        idleUntil(() -> "javascript:call('0912000002')".equals(lastScript()));
        seen(call.findViewById(R.id.imgAvatar));
        assertFalse(call.findViewById(R.id.ll_accepted).isShown());  // no answer control on an outgoing call
        assertEquals(call.getString(R.string.label_end), word(call.findViewById(R.id.img_endcall)));

        page("onProgress", "['180','Ringing']");
        assertEquals(call.getString(R.string.calling_ringing), text(call, R.id.tv_type_call));
        page("onAccepted", "['call-77']");
        assertEquals(View.VISIBLE, call.findViewById(R.id.tv_time_call).getVisibility());

        call.findViewById(R.id.img_volume).performClick();
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        call.findViewById(R.id.img_keyNumber).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.ll_keypad).getVisibility());
        call.findViewById(R.id.ll_keypad).findViewById(R.id.bt_number5).performClick();
        idleUntil(() -> "javascript:sendDtmf('5')".equals(lastScript()));

        Thread.sleep(2100);  // the end button works from two seconds into the call
        call.findViewById(R.id.img_endcall).performClick();
        idleUntil(() -> "javascript:onDestroy()".equals(lastScript()));
        // Sent after the onDestroy script, as the page's reply; the screen is expected to be
        // finishing once it has arrived.
        page("onTerminated", "['bye','call-77']");
        assertTrue(call.isFinishing());
        destroy(call);

        ArrayList<CallHistoryItem> calls = new CallHistoryDao(call).loadCalls();
        CallHistoryItem last = calls.get(calls.size() - 1);
        // The stored row pairs the dialed number with the subscriber's address as its name.
        assertEquals("0912000002", last.number);
        assertEquals("binh.tran@fcall.example", last.name);
        assertEquals(2, last.type);
    }

    @Test
    public void rejectedCallsSayWhyAndOfferTheRecallPanel() throws Exception {
        openKeypad(true);
        dial("0912000003");
        home.findViewById(R.id.bt_call_number).performClick();
        CallingActivity call = callScreen();
        // Two rejections in a row: 486 gives the busy text and 451 the may-be-offline text, each
        // replacing the status line.
        page("onRejected", "[486,'Busy Here']");
        assertEquals(call.getString(R.string.calling_busy), text(call, R.id.tv_type_call));
        page("onRejected", "[451,'Unavailable']");
        assertEquals(call.getString(R.string.calling_may_be_offline), text(call, R.id.tv_type_call));
        page("onTerminated", "['busy','']");
        // The recall panel is waited for rather than asserted at once, since it shows only after
        // the termination has been handled.
        idleUntil(() -> call.findViewById(R.id.ll_recall).getVisibility() == View.VISIBLE);
        assertTrue(call.findViewById(R.id.btnMobile).isEnabled());
        assertEquals(false, call.findViewById(R.id.btnIPPhone).isEnabled());  // the callee has no IP phone
    }

    @Test
    public void callsAreRefusedWithoutTheServerOrToOneself() throws Exception {
        openKeypad(false);
        dial("0912000002");
        home.findViewById(R.id.bt_call_number).performClick();
        // With the page reported offline the call button shows the no-server toast instead of
        // dialing.
        assertEquals(home.getString(R.string.toast_no_connect_server), ShadowToast.getTextOfLatestToast());
        page("onChangeStatus", "[true]");
        assertEquals(home.getString(R.string.label_delete), word(home.findViewById(R.id.ib_remove_number)));
        home.findViewById(R.id.ib_remove_number).performLongClick();
        assertFalse(home.findViewById(R.id.ib_remove_number).isShown());  // nothing to delete
        // The logged-in account's own number, refused with its own toast; neither attempt starts
        // CallingActivity.
        dial("0912000001");
        home.findViewById(R.id.bt_call_number).performClick();
        assertEquals(home.getString(R.string.toast_call_yours), ShadowToast.getTextOfLatestToast());
        assertEquals(null, started(CallingActivity.class));
    }

    @Test
    public void voiceDialsADigitStringOrASpokenName() throws Exception {
        openKeypad(true);
        // The keypad is item 0 of the pager's adapter, whose getItem returns the instance
        // HomeActivity created.
        KeyPadFragment keypad = (KeyPadFragment) ((FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getItem(0);
        // Spaced digits are joined into one number and dialed at once.
        keypad.onResults(spoken("0 9 1 2 0 0 0 0 0 4"));
        idleUntil(() -> (calling = started(CallingActivity.class)) != null);
        assertEquals("0912000004", calling.getStringExtra(CallState.outCallKey));
        // A name is looked up, its number is put into et_number, and the call then goes to that
        // number.
        keypad.onResults(spoken("le van cuong"));
        TextView number = home.findViewById(R.id.et_number);
        idleUntil(() -> number.getText().toString().equals("0912000003"));
        dial("5");  // a digit typed before the found name is called
        idleUntil(() -> (calling = started(CallingActivity.class)) != null);
        assertEquals("0912000003", calling.getStringExtra(CallState.outCallKey));

        // A name that matches nothing, with the screen destroyed while the lookup is pending; the
        // test only waits for the count of unanswered requests to fall to zero.
        keypad.onResults(spoken("nobody at all"));
        destroy(home);  // the user leaves before the answer comes
        idleUntil(() -> unanswered[0] == 0);
    }


    /**
     * Packs the strings as the recognizer's results list, the shape onResults reads.
     */
    private static Bundle spoken(String... results) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(results)));
        return bundle;
    }
}
