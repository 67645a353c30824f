/*
 * Lets a logged-in user change their password. onCreate sets up the toolbar, the three password
 * fields and the submit button. onClick checks the fields locally, in the order old, new, confirm.
 * Only when all checks pass does it build a JSON body and headers from CallState and send them
 * with JsonRequestSender. The reply reaches one MessageCallback through a SuccessListener and
 * ErrorListener that share subscriberApi. A success dialog leads to logout when it is dismissed,
 * and a failure dialog shows the server's message or a default text.
 */
package activity;

import api.SubscriberApi;
import api.ErrorListener;
import api.SuccessListener;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import application.AppController;

import com.fpt.radvideovoicecall.v5.R;

import util.CallUtils;
import util.DialogUtil;
import util.CallState;

import network.JsonRequestSender;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private Button submitButton;
    private Toolbar toolbar;
    /**
     * Created in onCreate, so onClick relies on onCreate having run first; both listeners receive
     * it, and its context is handed to the request sender.
     */
    private SubscriberApi subscriberApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.change_password_title_change_pass));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title text is set on the custom toolbar_title view above, so the action bar's own
        // title is turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        oldPasswordInput = (EditText) findViewById(R.id.et_pass_old);
        newPasswordInput = (EditText) findViewById(R.id.et_pass_new);
        confirmPasswordInput = (EditText) findViewById(R.id.et_pass_confirm);

        submitButton = (Button) findViewById(R.id.btnOk);
        submitButton.setOnClickListener(this);
        subscriberApi = new SubscriberApi(this);
    }

    @Override
    public void onClick(View v) {

        // Becomes true only when all three checks pass, and the request below is sent only in that
        // case.
        boolean passwordVerified = false;
        switch (v.getId()) {
            case R.id.btnOk:
                String oldPass = oldPasswordInput.getText().toString();
                String confirmPass = confirmPasswordInput.getText().toString();
                String newPass = newPasswordInput.getText().toString();
                // Counts raw characters, spaces included: "abc12" (5) fails and "abc123" (6)
                // passes. An empty string also fails here, since its length is 0.
                boolean isLengthValid = newPass.length() >= 6;

                // Checks stop at the first failing field and leave the error marks on later fields
                // unchanged. For example, when the old field is empty, an error already shown on
                // the confirm field stays there.
                if (oldPass.isEmpty()) {
                    oldPasswordInput.setError(getString(R.string.change_password_password_empty));
                    oldPasswordInput.requestFocus();
                } else {
                    oldPasswordInput.setError(null);

                    if (newPass.isEmpty() || !isLengthValid) {
                        newPasswordInput.setError(getString(R.string.change_password_password_error_least));
                        newPasswordInput.requestFocus();
                    } else {
                        newPasswordInput.setError(null);
                        // Exact, case-sensitive match, reached only after the new password has
                        // passed the length check.
                        if (!confirmPass.equals(newPass)) {
                            confirmPasswordInput.setError(getString(R.string.change_password_password_confirm_error));
                            confirmPasswordInput.requestFocus();
                        } else {
                            confirmPasswordInput.setError(null);
                            passwordVerified = true;
                        }
                    }
                }

                if (passwordVerified) {
                    DialogUtil.hideKeyboard(this);
                    oldPass = oldPasswordInput.getText().toString();
                    newPass = newPasswordInput.getText().toString();
                    // The analytics event is recorded before the request is sent, whatever the
                    // outcome.
                    AppController.getInstance().trackEvent("User profile", "change password", "");
                    SubscriberApi.MessageCallback callback = new SubscriberApi.MessageCallback() {
                        @Override
                        public void onResult(boolean success, String message) {
                            if (success) {
                                // Dismissing the success dialog shows a long toast and then calls
                                // CallUtils.logout, so the activity's work ends there.
                                DialogUtil.showResultDialog(ChangePasswordActivity.this, success, ChangePasswordActivity.this.getString(R.string.change_password_change_success), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Toast.makeText(ChangePasswordActivity.this, ChangePasswordActivity.this.getString(R.string.change_password_logout_app), Toast.LENGTH_LONG).show();
                                        CallUtils.logout(ChangePasswordActivity.this);
                                    }
                                });

                            } else {
                                // A null or empty server message is replaced by the generic
                                // change-error string.
                                message = TextUtils.isEmpty(message) ? ChangePasswordActivity.this.getString(R.string.change_password_change_error) : message;
                                DialogUtil.showResultDialog(ChangePasswordActivity.this, success, message, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                            }
                        }
                    };
                    // Both listeners wrap the same callback, so both the success path and the
                    // error path end in onResult.
                    SuccessListener successListener = new SuccessListener(subscriberApi, callback);
                    ErrorListener errorListener = new ErrorListener(subscriberApi, callback);

                    JSONObject body = new JSONObject();
                    // If put throws, the stack trace is printed and the request still goes out
                    // with the fields added before the failure.
                    try {
                        body.put("username", CallState.userLogin);
                        body.put("old_passwd", oldPass);
                        body.put("new_passwd", newPass);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Authentication headers for the subscriber service
                    Map<String, String> headers = new HashMap<>();
                    // These headers take the static CallState values as they are at the time of
                    // the click.
                    headers.put("User-Login", CallState.userLogin);
                    headers.put("Call-ID", CallState.callId);
                    // Constructing the sender starts the request, and no reference to it is kept.
                    new JsonRequestSender(subscriberApi.context, "https://sip.provider.example/subscriber/change-password", headers, body, successListener, errorListener, true, "change-password");
                }
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as a back press and consumes the event; other menu items go
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
