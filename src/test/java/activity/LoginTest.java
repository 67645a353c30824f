/*
 * Covers the login screen: a login, logout and second login with another account, a login the
 * server refuses, the local check on an empty password, and the reset-password screen. Login is
 * followed through the script sent to the page and the onRegistered or onRegistrationFailed event
 * fed back. The stored account is read with CallUtils.loadAccount.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import support.AppTestBase;
import util.CallUtils;
import util.DialogUtil;

public class LoginTest extends AppTestBase {

    /**
     * Types the id and password and presses login. It returns the same activity, so a test can
     * chain it on launch().
     */
    private static LoginActivity logIn(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.et_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_pass)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    @Test
    public void logInThenOutThenInWithAnotherAccount() throws Exception {
        LoginActivity login = logIn((LoginActivity) launch(), "0912000001", "secret1");
        // Only the login('<id>','<password>', prefix is matched; the script's remaining arguments
        // are left unchecked.
        idleUntil(() -> lastScript().startsWith("javascript:login('0912000001','secret1',"));
        page("onRegistered", "['sip:0912000001@sip.example','sip.example','call-1']");
        HomeActivity home = start(nextStarted());
        assertEquals("0912000001", CallUtils.loadAccount(home).phone);
        assertTrue(login.isFinishing());

        // Log out from the Settings tab, confirmed in the dialog.
        openTab(home, 4);
        seen(home.findViewById(R.id.ll_logout)).performClick();
        // The confirm dialog is reached through the static DialogUtil.alertDialog, polled until it
        // is non-null.
        idleUntil(() -> DialogUtil.alertDialog != null);
        DialogUtil.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "javascript:logout()".equals(lastScript()));
        // The stored phone is already an empty string before the page answers with onLogout.
        assertEquals("", CallUtils.loadAccount(home).phone);
        page("onLogout", "[]");
        // Two seconds of looper time cover the wait before LoginActivity is started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LoginActivity again = start(started(LoginActivity.class));

        logIn(again, "0912000002", "secret2");
        idleUntil(() -> lastScript().startsWith("javascript:login('0912000002','secret2',"));
        page("onRegistered", "['sip:0912000002@sip.example','sip.example','call-2']");
        assertNotNull(started(HomeActivity.class));
        assertEquals("0912000002", CallUtils.loadAccount(again).phone);
    }

    @Test
    public void refusedLoginShowsItsMessageAndStays() throws Exception {
        LoginActivity login = logIn((LoginActivity) launch(), "0912000001", "wrong");
        // A registration failure shows the login_false toast, starts no screen and leaves the
        // stored phone empty.
        page("onRegistrationFailed", "['403 Forbidden']");
        assertEquals(login.getString(R.string.login_false), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertEquals("", CallUtils.loadAccount(login).phone);
    }

    @Test
    public void emptyFieldShowsItsMessageAndSendsNothing() throws Exception {
        LoginActivity login = logIn((LoginActivity) launch(), "0912000001", "");
        assertEquals(login.getString(R.string.login_password_empty), ((EditText) login.findViewById(R.id.et_pass)).getError());
        // The password error is set locally, and the page receives either no script at all or none
        // containing a login call.
        assertTrue(lastScript() == null || !lastScript().contains("login("));
    }

    @Test
    public void resetPassword() throws Exception {
        LoginActivity login = (LoginActivity) launch();
        login.findViewById(R.id.txtResetPass).performClick();
        ResetPasswordActivity reset = start(nextStarted());
        reset.findViewById(R.id.btnOk).performClick();
        assertEquals(reset.getString(R.string.reset_password_username_empty), ((EditText) reset.findViewById(R.id.et_id)).getError());

        ((EditText) reset.findViewById(R.id.et_id)).setText("nobody");
        reset.findViewById(R.id.btnOk).performClick();
        // Reset results appear in DialogUtil.resultDialog. An unknown id gets the not-found
        // message, and a known one names where the new password went.
        idleUntil(() -> resultMessage() != null && resultMessage().equals("Account not found"));

        ((EditText) reset.findViewById(R.id.et_id)).setText("0912000003");
        reset.findViewById(R.id.btnOk).performClick();
        idleUntil(() -> "A new password was sent to cuong.le@fcall.example".equals(resultMessage()));
    }

    /**
     * Returns null while no result dialog exists, so idleUntil can poll it safely before the reply
     * comes.
     */
    private static String resultMessage() {
        AlertDialog dialog = DialogUtil.resultDialog;
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
    }
}
