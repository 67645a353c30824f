/*
 * Collects a username and password, sends them as a login broadcast limited to this app's package,
 * and opens HomeActivity when a login-result broadcast reports success. setupViews wires the
 * fields, the keyboard Done key, the login button and the reset-password link, and registers a
 * receiver for results. It runs from onCreate and again from onNewIntent, so any earlier receiver
 * is unregistered first. The shared CallState flags onLoginScreen and loginHandled control how
 * results are handled, so a success is acted on once. A back press leaves the app only while no
 * login has been handled.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.radvideovoicecall.v5.R;

import application.AppController;
import util.CallState;
import util.CallUtils;
import util.DialogUtil;

public class LoginActivity extends AppCompatActivity {
    private Button loginButton;
    private TextView resetPasswordText;
    private Context context;
    private Activity activity;
    private EditText passwordEdit, usernameEdit;
    private IntentFilter intentFilter;
    /**
     * Kept so it can be unregistered both when setupViews runs again and in onDestroy; it is null
     * until the first setupViews call.
     */
    private BroadcastReceiver loginResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The receiver checks this flag before starting HomeActivity and clears it once it
        // navigates away.
        CallState.onLoginScreen = true;
        // A login screen shown again (after a logout) waits for a new login result.
        CallState.loginHandled = false;
        setupViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("Login Activity", "on create");
        setupViews();
    }

    private void setupViews() {
        setupTouchListeners(findViewById(R.id.layout_parent));
        activity = this;
        context = this;
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // get edittext
        passwordEdit = findViewById(R.id.et_pass);
        usernameEdit = findViewById(R.id.et_id);
        passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Pressing Done on the keyboard submits the same way the login button does.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (CallUtils.isNetworkAvailable(activity)) {
                    // A request goes out only when both fields are non-empty, and the two checks
                    // below run either way. When both fields are empty, the username check runs
                    // last, so its requestFocus wins and focus lands on the username field.
                    if (!passwordEdit.getText().toString().equals("") && !usernameEdit.getText().toString().equals("")) {
                        String username = usernameEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        // The action_key extra selects the login action, and user_key and pass_key
                        // carry the credentials. setPackage keeps the broadcast inside this app.
                        Intent loginIntent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
                        loginIntent.putExtra("action_key", "fcall.webrtcservice.action.ACTION_LOGIN");
                        loginIntent.putExtra("user_key", username);
                        loginIntent.putExtra("pass_key", password);
                        loginIntent.setPackage(getPackageName());
                        sendBroadcast(loginIntent);
                        // The progress dialog stays up until the result receiver calls
                        // dismissProgress.
                        DialogUtil.showProgress(context);
                    }
                    if ("".equals(passwordEdit.getText().toString())) {
                        passwordEdit.setError(getString(R.string.login_password_empty));
                        passwordEdit.requestFocus();
                    }
                    if (usernameEdit.getText().toString().equals("")) {
                        usernameEdit.setError(getString(R.string.login_username_empty));
                        usernameEdit.requestFocus();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_no_internet), Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        });
        loginButton = findViewById(R.id.bt_login);
        loginButton.setOnClickListener(v -> {
            // Same checks and broadcast as the Done-key path above, so a change to one should be
            // made in the other too.
            if (CallUtils.isNetworkAvailable(activity)) {
                if (!passwordEdit.getText().toString().equals("") && !usernameEdit.getText().toString().equals("")) {
                    String username = usernameEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    Intent loginIntent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
                    loginIntent.putExtra("action_key", "fcall.webrtcservice.action.ACTION_LOGIN");
                    loginIntent.putExtra("user_key", username);
                    loginIntent.putExtra("pass_key", password);
                    loginIntent.setPackage(getPackageName());
                    sendBroadcast(loginIntent);
                    DialogUtil.showProgress(context);
                }
                if ("".equals(passwordEdit.getText().toString())) {
                    passwordEdit.setError(getString(R.string.login_password_empty));
                    passwordEdit.requestFocus();
                }
                if (usernameEdit.getText().toString().equals("")) {
                    usernameEdit.setError(getString(R.string.login_username_empty));
                    usernameEdit.requestFocus();
                }

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_no_internet), Toast.LENGTH_SHORT).show();
            }
        });
        resetPasswordText = findViewById(R.id.txtResetPass);
        resetPasswordText.setOnClickListener(v -> {
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            startActivity(intent);
        });
        // Results arrive on a different action from the one used to send the request.
        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction("fcall.webrtcservice.broadcast_action.BROADCAST_ACTION_LOGIN");
        // A reused screen sets up again: its earlier receiver goes first.
        if (loginResultReceiver != null)
            unregisterReceiver(loginResultReceiver);
        loginResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The dialog dismissal, navigation and toasts are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        DialogUtil.dismissProgress();
                        // A missing login_result_key extra counts as a failure because of the
                        // false default.
                        final boolean isLoginOk = intent.getBooleanExtra("login_result_key", false);
                        if (isLoginOk) {
                            // With two success broadcasts in a row, only the first starts
                            // HomeActivity. The flag stays true until onCreate resets it.
                            if (!CallState.loginHandled) {
                                CallState.loginHandled = true;
                                // If this screen is no longer marked as showing, the success is
                                // still recorded as handled, but no navigation happens.
                                if (CallState.onLoginScreen) {
                                    Intent goHome = new Intent(LoginActivity.this, HomeActivity.class);
                                    startActivity(goHome);
                                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    CallState.onLoginScreen = false;
                                    finish();
                                }
                            }
                        } else {
                            // On failure, the login_false toast shows only when the network is up,
                            // no login has been handled yet, and the stored account's phone is
                            // empty. With no network, the no-internet toast shows instead.
                            if (CallUtils.isNetworkAvailable(LoginActivity.this)) {
                                if (!CallState.loginHandled) {
                                    if (TextUtils.isEmpty(CallUtils.loadAccount(getApplicationContext()).phone))
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_false), Toast.LENGTH_SHORT).show();
                                }
                            } else {//no internet
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_no_internet), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        };
        // The matching unregisterReceiver calls are at the start of a repeated setup and in
        // onDestroy.
        AppController.registerPrivateReceiver(this, loginResultReceiver, loginFilter);
    }

    /**
     * Walks the view tree recursively from the root layout. Every view that is not an EditText,
     * containers included, gets a touch listener that takes focus and hides the keyboard, so
     * tapping outside the fields closes it. The listener returns false, so the touch still reaches
     * the view's own handling and buttons still get their clicks.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners(View view) {
        // EditTexts are skipped so that touching a field still brings up the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                view.requestFocus();
                DialogUtil.hideKeyboard(LoginActivity.this);
                return false;
            });
        }
        //If a layout container, iterate over children
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupTouchListeners(innerView);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Before any login is handled, back closes every activity in this task's affinity. After a
        // login is handled, back does nothing on this screen, because super is never called.
        if (!CallState.loginHandled)
            finishAffinity();
    }

    @Override
    protected void onDestroy() {
        // Null only if setupViews never ran.
        if (loginResultReceiver != null)
            unregisterReceiver(loginResultReceiver);
        super.onDestroy();
    }
}
