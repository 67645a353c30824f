/*
 * Takes an account identifier and posts a password-reset request for it. onCreate sets up a
 * toolbar without an up arrow, the input field and the OK button. onClick rejects empty input,
 * shows progress and sends a JSON body holding the entered text under user_email. The callback
 * shows a result dialog: after a success, dismissing it closes the screen; after a failure, the
 * screen stays open for another try, and a default message is used when none came back.
 */
package activity;

import api.ResetPasswordErrorListener;
import api.ResetPasswordSuccessListener;
import api.SubscriberApi;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import application.AppController;

import com.fpt.radvideovoicecall.v5.R;

import network.JsonRequestSender;

import util.CallState;
import util.DialogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset password Activity.
 */
public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private EditText emailInput;
    private Button okButton;
    private SubscriberApi subscriberApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.reset_password_title));
        setSupportActionBar(toolbar);

        // There is no up arrow; the close menu item from onCreateOptionsMenu is the way out.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        emailInput = (EditText) findViewById(R.id.et_id);
        okButton = (Button) findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);
        subscriberApi = new SubscriberApi(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                boolean inputValid = true;

                // Only emptiness is checked, so input made of spaces passes and is sent as typed.
                if (emailInput.getText().toString().isEmpty()) {
                    inputValid = false;
                    emailInput.setError(getString(R.string.reset_password_username_empty));
                    emailInput.requestFocus();
                } else {
                    // Clears any earlier error once text is present.
                    emailInput.setError(null);
                }

                if (inputValid) {
                    DialogUtil.showProgress(this);

                    final String email = emailInput.getText().toString();
                    // Records an analytics event before the request goes out.
                    AppController.getInstance().trackEvent("User profile", "reset password", "");
                    SubscriberApi.MessageCallback callback = new SubscriberApi.MessageCallback() {
                        @Override
                        public void onResult(boolean success, String message) {
                            // On success, dismissing the dialog also finishes the activity.
                            if (success) {
                                DialogUtil.showResultDialog(ResetPasswordActivity.this, success, message, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        ResetPasswordActivity.this.finish();
                                    }
                                });
                            } else {
                                // Falls back to a local error string when the message is null or
                                // empty.
                                if (TextUtils.isEmpty(message)) {
                                    message = getString(R.string.reset_password_error);
                                }
                                DialogUtil.showResultDialog(ResetPasswordActivity.this, success, message, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Do nothing.
                                    }
                                });
                            }
                        }
                    };

                    ResetPasswordSuccessListener successListener = new ResetPasswordSuccessListener(subscriberApi, callback);
                    ResetPasswordErrorListener errorListener = new ResetPasswordErrorListener(subscriberApi, callback);
                    JSONObject resetPassword = new JSONObject();
                    try {
                        resetPassword.put("user_email", email);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The same CallState login and call id as the profile update request.
                    Map<String, String> params = new HashMap<>();
                    params.put("User-Login", CallState.userLogin);
                    params.put("Call-ID", CallState.callId);
                    // The sender is created without keeping a reference, and the result arrives
                    // only through the two listeners.
                    new JsonRequestSender(
                            subscriberApi.context, "https://api.example/subscriber/reset-passwd-new",
                            params, resetPassword, successListener, errorListener,
                            true, "reset-passwd-new");
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == R.id.action_close) {
            // Calls the superclass back handling directly, which ends the screen without setting a
            // result.
            super.onBackPressed(); // close this activity and return to preview activity (if there is any)
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
