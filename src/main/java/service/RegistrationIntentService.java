/*
 * Runs GCM token work on the IntentService worker thread, one intent at a time. The GET action
 * fetches a token for the configured sender and stores it in CallState and in preferences. If an
 * account phone is saved, it also broadcasts a login with the account's credentials to this app's
 * web view side. The DELETE action removes the token, clears both copies and announces
 * DELETE_TOKEN_GCM_COMPLETE, then queues a GET, so each delete is followed by a new token request.
 */
package service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.fpt.radvideovoicecall.v5.R;
import com.google.android.gms.iid.InstanceID;

import data.Account;

import util.CallState;
import util.CallUtils;
import util.PrefsWriter;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("Registration GCM");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (action != null && action.equals("fcall.RegistrationIntentService.action.GET")) {
            try {
                InstanceID instanceID = InstanceID.getInstance(RegistrationIntentService.this);
                // getToken blocks on the network, which is why it runs here off the main thread;
                // any failure goes to the catch below.
                String token = instanceID.getToken(
                        RegistrationIntentService.this.getString(R.string.gcm_sender_id)
                        ,
                        "GCM",
                        null);

                CallState.gcmToken = token;
                PrefsWriter.putString(getApplicationContext(), "GCM_token", token);
                Account account = CallUtils.loadAccount(getApplicationContext());
                if (!TextUtils.isEmpty(account.phone)) {
                    Intent broadcast = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
                    broadcast.putExtra("action_key", "fcall.webrtcservice.action.ACTION_LOGIN");
                    broadcast.putExtra("user_key", account.phone);
                    broadcast.putExtra("pass_key", account.password);
                    // setPackage limits delivery of the credentials to this app.
                    broadcast.setPackage(getPackageName());
                    sendBroadcast(broadcast);
                }
            } catch (Exception e) {
                // On failure the stored token is cleared, so an older value does not stay saved.
                PrefsWriter.putString(getApplicationContext(), "GCM_token", "");
                e.printStackTrace();
                Log.e("Registration GCM", "Failed to complete token refresh", e);
            }
        } else if (action != null && action.equals("fcall.RegistrationIntentService.action.DELETE")) {
            try {
                InstanceID.getInstance(RegistrationIntentService.this).deleteToken(RegistrationIntentService.this.getString(R.string.gcm_sender_id),
                        "GCM");

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Registration GCM", "Failed to delete token");
            }
            // Cleared even when deleteToken failed.
            CallState.gcmToken = "";
            PrefsWriter.putString(getApplicationContext(), "GCM_token", "");

            final Intent broadcast = new Intent("DELETE_TOKEN_GCM_COMPLETE");
            sendBroadcast(broadcast);

            final Intent intentGetGcm = new Intent("fcall.RegistrationIntentService.action.GET", null, this, RegistrationIntentService.class);
            // Queued behind the current intent, so it runs only after the delete work has
            // finished.
            startService(intentGetGcm);
        }
    }
}
