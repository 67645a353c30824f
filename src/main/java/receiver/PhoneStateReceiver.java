/*
 * Watches regular phone calls so the app can react when one goes off hook. On the first broadcast
 * that arrives after an activity has started, the receiver registers a CallStateListener with
 * TelephonyManager. It keeps that broadcast's context so the listener can later send
 * CALL_STATE_OFFHOOK through it.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import application.ActivityLifecycleTracker;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * The context of the broadcast that registered the listener; the inner listener sends its
     * broadcast through this context.
     */
    Context context;
    private CallStateListener callStateListener;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Acts only after an activity has started. The first accepted broadcast registers the
        // one call-state listener.
        if (ActivityLifecycleTracker.hasStartedActivity() && callStateListener == null)
        {
            this.context = context;
            try
            {
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                CallStateListener callStateListener = new CallStateListener();
                telManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                // Stored only after listen succeeds, so a failed attempt leaves the field null and
                // is tried again on the next broadcast.
                this.callStateListener = callStateListener;
            }
            catch (Exception ex)
            {
                Log.e("Phone Receive Error", " "+ ex);
            }
        }
    }

    private final class CallStateListener extends PhoneStateListener {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber)
        {
            // Off hook means a call is answered or placed. Other states send nothing.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

                Intent broadcastIntent = new Intent("CALL_STATE_OFFHOOK");
                PhoneStateReceiver.this.context.sendBroadcast(broadcastIntent);
            }
        }
    }
}
