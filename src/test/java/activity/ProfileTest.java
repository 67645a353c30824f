/*
 * Opens the profile from the Settings tab of a registered user. The tests then check the profile
 * fields and quota, editing the mobile number and avatar, changing the password, and the
 * update-mobile screen. Each test starts with openProfile, which also keeps home for tests that
 * build screens of their own. Results are checked on screen and against the test server's records
 * and request log. The tests wait for unanswered[0] to reach 0 before reading what a request
 * changed.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import data.Account;
import util.image.BitmapUtils;
import support.AppTestBase;
import util.CallState;
import util.CallUtils;
import util.DialogUtil;

public class ProfileTest extends AppTestBase {

    /**
     * Set by openProfile; changeMobileReturnsTheNewNumber uses it as the context for its own
     * intent.
     */
    private HomeActivity home;

    private ProfileActivity openProfile() throws Exception {
        CallUtils.saveAccount(RuntimeEnvironment.getApplication(), new Account("0912000001", "secret1"));
        home = (HomeActivity) launch();
        // Registration is fed before the tab opens, so the profile is opened for a registered
        // user.
        page("onRegistered", "['sip:0912000001@sip.example','sip.example','call-1']");
        openTab(home, 4);
        home.findViewById(R.id.ll_user).performClick();
        // A one-slot array lets the lambda store the intent it finds, because a lambda can only
        // capture effectively final locals.
        Intent[] profile = new Intent[1];
        // The profile starts only after the click's work has run, so the intent is polled for
        // rather than read at once.
        idleUntil(() -> (profile[0] = started(ProfileActivity.class)) != null);
        return start(profile[0]);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns null while no result dialog has been shown, letting callers poll it.
     */
    private static String resultMessage() {
        return DialogUtil.resultDialog == null ? null
                : ((TextView) DialogUtil.resultDialog.findViewById(R.id.txtMessage)).getText().toString();
    }

    @Test
    public void profileShowsTheUserAndTheQuota() throws Exception {
        ProfileActivity profile = openProfile();
        assertEquals("Nguyen Van An", text(profile, R.id.txt_name));
        assertEquals("0912345671", text(profile, R.id.txt_mobile));
        assertEquals("25/03/1990", text(profile, R.id.txt_birthday));
        assertEquals("an.nguyen@fcall.example", text(profile, R.id.txt_email));
        assertEquals("Voice", text(profile, R.id.txt_department));
        // The quota arrives after the other fields. It is shown as two numbers joined by a slash,
        // followed by the money unit string.
        idleUntil(() -> text(profile, R.id.txt_quota).equals("25000/100000 " + profile.getString(R.string.settings_money_unit)));
    }

    @Test
    public void editTheMobileAndTheAvatar() throws Exception {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.btnEdit).performClick();
        Intent editIntent = started(ProfileEditActivity.class);
        ProfileEditActivity edit = start(editIntent);

        edit.findViewById(R.id.ll_mobile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mobile dialog is taken as the most recently shown AlertDialog: reduce keeps the last
        // one in the shown list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog).reduce((first, second) -> second).get();
        EditText mobile = dialog.findViewById(R.id.et_mobile);
        mobile.setText("12345");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A five-digit number fails the local check and sets the dialog field's error.
        assertEquals(edit.getString(R.string.update_mobile_mobile_invalid), mobile.getError().toString());
        mobile.setText("0912345672");  // Binh's: the server refuses it
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A well-formed number shows on the edit screen at once, even though the server refuses it
        // when Done is pressed.
        assertEquals("0912345672", text(edit, R.id.txt_mobile));

        edit.findViewById(R.id.btn_change_avatar).performClick();
        CaptureCameraActivity camera = start(started(CaptureCameraActivity.class));
        camera.findViewById(R.id.btnCapture).performClick();
        // Capturing finishes the camera screen and leaves the cropped image file named after the
        // logged-in user.
        assertTrue(camera.isFinishing());
        assertTrue(BitmapUtils.getImageFile(CallState.userLogin + "_croped").exists());
        shadowOf(Looper.getMainLooper()).idle();

        // The picture is stored, the number refused: the screen stays, and Done again sends the
        // number alone.
        edit.findViewById(R.id.btnDone).performClick();
        String refused = edit.getString(R.string.update_profile_mobile_update_unsucess);
        idleUntil(() -> unanswered[0] == 0 && refused.equals(ShadowToast.getTextOfLatestToast()));
        // The avatar is stored on the server even though the mobile update is refused.
        assertEquals("an.nguyen@fcall.example.png.png", server.find("0912000001").getString("avatar"));
        // Clearing toasts makes the second wait see a fresh refusal rather than the first one.
        ShadowToast.reset();
        edit.findViewById(R.id.btnDone).performClick();
        idleUntil(() -> unanswered[0] == 0 && refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.requests.stream().filter(r -> r.equals("POST /fcall/upload-avatar")).count());
        assertFalse(edit.isFinishing());

        edit.findViewById(R.id.ll_mobile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog).reduce((first, second) -> second).get();
        ((EditText) dialog.findViewById(R.id.et_mobile)).setText("0987654321");
        // With a number the server accepts, Done finishes the edit screen. The server then holds
        // the new mobile and the same avatar.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.btnDone).performClick();
        idleUntil(edit::isFinishing);
        assertTrue(server.requests.contains("POST /fcall/upload-avatar"));
        assertEquals("0987654321", server.find("0912000001").getString("mobile"));
        assertEquals("an.nguyen@fcall.example.png.png", server.find("0912000001").getString("avatar"));

        // The edit screen's RESULT_OK is handed to the profile through its shadow, after which the
        // profile shows the new number.
        shadowOf(profile).receiveResult(editIntent, Activity.RESULT_OK, null);
        idleUntil(() -> text(profile, R.id.txt_mobile).equals("0987654321"));
    }

    @Test
    public void changePasswordChecksThenLogsOut() throws Exception {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.ll_change_pass).performClick();
        ChangePasswordActivity change = start(started(ChangePasswordActivity.class));
        EditText old = change.findViewById(R.id.et_pass_old);
        EditText fresh = change.findViewById(R.id.et_pass_new);
        EditText confirm = change.findViewById(R.id.et_pass_confirm);

        old.setText("secret1");
        fresh.setText("newsecret");
        // A confirmation that differs from the new password is caught locally and marks the
        // confirm field.
        confirm.setText("newsecreX");
        change.findViewById(R.id.btnOk).performClick();
        assertEquals(change.getString(R.string.change_password_password_confirm_error), confirm.getError().toString());

        // A wrong old password reaches the server, which answers with a message and keeps the
        // stored password.
        old.setText("wrong");
        confirm.setText("newsecret");
        change.findViewById(R.id.btnOk).performClick();
        idleUntil(() -> "Old password is wrong".equals(resultMessage()));
        assertEquals("secret1", server.find("0912000001").getString("password"));

        old.setText("secret1");
        change.findViewById(R.id.btnOk).performClick();
        // With the right old password the server record changes. Dismissing the success dialog
        // then sends logout() and clears the stored phone.
        idleUntil(() -> change.getString(R.string.change_password_change_success).equals(resultMessage()));
        assertEquals("newsecret", server.find("0912000001").getString("password"));
        DialogUtil.resultDialog.dismiss();
        idleUntil(() -> "javascript:logout()".equals(lastScript()));
        assertEquals("", CallUtils.loadAccount(change).phone);
    }

    @Test
    public void changeMobileReturnsTheNewNumber() throws Exception {
        openProfile();
        // The screen is built directly, with an intent carrying mobile. The number given must
        // survive the user's record that loads afterwards.
        UpdateMobileActivity update = Robolectric.buildActivity(UpdateMobileActivity.class,
                new Intent(home, UpdateMobileActivity.class).putExtra("mobile", "0912345670")).setup().get();
        EditText mobile = update.findViewById(R.id.et_mobile);
        idleUntil(() -> unanswered[0] == 0);  // the user's own record has come
        assertEquals("0912345670", mobile.getText().toString());  // the given number stays
        mobile.setText("09");
        // The ACTION_UP lands 4 pixels left of the start of the right padding, half-way down, so
        // it falls inside the drawable at the field's right end.
        seen(mobile).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                mobile.getWidth() - mobile.getPaddingRight() - 4, mobile.getHeight() / 2f, 0));  // its clear icon
        assertEquals("", mobile.getText().toString());
        mobile.setText("0911222333");
        update.findViewById(R.id.btnOk).performClick();
        idleUntil(update::isFinishing);
        // The new number comes back in the result intent. The server stores the birthday year
        // first, while the profile shows it day first.
        assertEquals("0911222333", shadowOf(update).getResultIntent().getStringExtra("mobile"));
        assertEquals("0911222333", server.find("0912000001").getString("mobile"));
        assertEquals("1990-03-25", server.find("0912000001").getString("birthday"));
    }
}
