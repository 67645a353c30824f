/*
 * Reacts to a network broadcast only while the app is visible. When the network is up, a login and
 * password are stored and CallState shows no registration, it asks the web view side to register.
 * It then sends ACTION_NETWORK whatever the connectivity.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import application.ActivityLifecycleTracker;

import util.CallState;
import util.CallUtils;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (!ActivityLifecycleTracker.isVisible())
                return;
            if (CallUtils.isNetworkAvailable(context)) {
                if (!TextUtils.isEmpty(CallState.userLogin) && !TextUtils.isEmpty(CallState.userPassword)) {
                    if (!CallState.registered) {
                        Intent broadcast = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
                        broadcast.putExtra("action_key", "fcall.webrtcservice.action.ACTION_REGISTER");
                        context.sendBroadcast(broadcast);
                    }
                }
            }

            // Sent when the network is down as well, so its listeners learn of both kinds of
            // change.
            final Intent networkIntent = new Intent("ACTION_NETWORK");
            context.sendBroadcast(networkIntent);
        } catch (Exception ex) {

        }
    }

}
