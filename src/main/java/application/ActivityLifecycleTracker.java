/*
 * Counts activity lifecycle events in static fields shared by the whole process and, on each
 * resume, shows pending app-level prompts. Visibility comes from the started and stopped counts.
 * On resume it sends the register broadcast once AppController has marked the app hidden. It also
 * offers the rating dialog when one is pending and no call is active, and shows the
 * lost-connection notice when one is flagged. Each flag is cleared as it is handled, so each
 * prompt appears once per setting.
 */
package application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fpt.radvideovoicecall.v5.R;

import util.CallState;
import util.DialogUtil;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static int resumedCount;
    private static int pausedCount;
    private static int startedCount;
    private static int stoppedCount;

    /**
     * Two starts and one stop give 2 > 1, so the app is visible. After the second stop, 2 > 2
     * fails.
     */
    public static boolean isVisible() {
        return startedCount > stoppedCount;
    }

    /**
     * Stays true once any activity has started in this process, even after all have stopped.
     */
    public static boolean hasStartedActivity() {
        return startedCount > 0;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {

    }

    @Override
    public final void onActivityResumed(Activity activity) {
        ++resumedCount;
        // Pairs with AppController.onTrimMemory, which sends the hidden action and sets this flag.
        // The first resume afterwards sends the register action and resets the flag, so the two
        // broadcasts alternate.
        if (AppController.hiddenBroadcastSent) {
            Intent registerIntent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
            registerIntent.putExtra("action_key", "fcall.webrtcservice.action.ACTION_REGISTER");
            activity.sendBroadcast(registerIntent);
            AppController.hiddenBroadcastSent = false;
        }

        // Show rating dialog, at most once a day
        if (CallState.pendingRating && !CallState.callActive) {
            // The pending flag is cleared before the day check, so a rating skipped by that check
            // is not retried on the next resume.
            CallState.pendingRating = false;
            long currentTime = System.currentTimeMillis();
            long lastTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong("rating_last", 0);
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. With no stored time the
            // default 0 makes the difference the full clock value, so the first request shows the
            // dialog.
            if (currentTime - lastTime >= 24 * 60 * 60 * 1000) {
                DialogUtil.showRatingDialog(activity);
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                preferences.putLong("rating_last", currentTime);
                preferences.commit();
            }
        }

        // Show dialog lost connect
        if (CallState.lostConnection) {
            CallState.lostConnection = false;
            DialogUtil.showNotificationDialog(activity, activity.getString(R.string.toast_lost_connect_call));
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        ++pausedCount;
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        ++startedCount;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        ++stoppedCount;
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
