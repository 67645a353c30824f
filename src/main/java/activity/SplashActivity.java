/*
 * Reads the launch intent on every resume and starts WebViewActivity in a fresh task with the
 * dialled number, the email and the logout flag copied across. Values that are missing or empty
 * are left out, except the flag.
 */
package activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.fpt.radvideovoicecall.v5.R;

/**
 * SplashActivity class.
 * Shows the splash layout and forwards the launch intent to WebViewActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.spash_layout);
    }


    /**
     * The work runs in onResume rather than onCreate, so it repeats each time the activity
     * resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        String callNumber = "";
        if (intent != null) {
            if (intent.getData() != null) {
                String callUri = intent.getData().toString();
                if (callUri.contains("tel:")) {
                    // Drops the first four characters, so tel:12345 becomes 12345.
                    callNumber = callUri.substring(4);
                }
            }
        }

        String email = "";
        if (intent != null) {
            if (intent.getExtras() != null) {
                email = intent.getExtras().getString("email_key");
            }
        }


        boolean isLogout = false;
        if (intent != null) {
            if (intent.getExtras() != null) {
                // Defaults to false when the extra is absent.
                isLogout = intent.getExtras().getBoolean("force_splash_key", false);
            }
        }

        Intent mainIntent = new Intent(this, WebViewActivity.class);
        // An empty number or email is left out of the new intent, while the flag is always put.
        if (!TextUtils.isEmpty(callNumber))
            mainIntent.putExtra("call", callNumber);
        if (!TextUtils.isEmpty(email))
            mainIntent.putExtra("email_key", email);
        mainIntent.putExtra("force_splash_key", isLogout);
        // The clear-task and new-task flags start WebViewActivity in a fresh task, removing this
        // activity from the back stack.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Start the next activity
        startActivity(mainIntent);
        // Uses the hold animation for both the enter and the exit transition.
        overridePendingTransition(R.anim.hold, R.anim.hold);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
