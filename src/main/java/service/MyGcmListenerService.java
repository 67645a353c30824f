/*
 * Handles GCM push messages according to their type field. A unicast new-call push records the
 * caller and call time and wakes the device. If no call is active and an account phone is saved,
 * it then either opens the splash screen or, when the web view activity is active, broadcasts to
 * it. A unicast missed-call push broadcasts ACTION_MISS_CALL and sets CallState.pendingFinish.
 * Multicast and broadcast pushes with a body each post a high-priority notification that opens the
 * splash screen.
 */
package service;

import activity.SplashActivity;
import activity.WebViewActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fpt.radvideovoicecall.v5.R;
import com.google.android.gms.gcm.GcmListenerService;

import data.Account;

import util.CallState;
import util.CallUtils;
import util.WakeLockHelper;

public class MyGcmListenerService extends GcmListenerService {
    /**
     * Start time of the latest incoming call in milliseconds, taken from the push's time field in
     * seconds; 0 when that field does not parse.
     */
    public static long callTimeMillis;

    private String newCallTitle = "New call";

    private String missCallTitle = "Miss call";

    private static String fromUser = "";

    private static String lastBody = "";

    public MyGcmListenerService() {
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        String type = data.getString("type");
        // A message without a type is ignored. The three type checks below are separate ifs, but
        // any one type text matches at most one of them.
        if (TextUtils.isEmpty(type))
            return;
        String title = data.getString("title");

        if (type.equals("PUSH UNICAST")) {
            // The title chooses between a new call and a missed call; a unicast push with any
            // other title does nothing.
            if (title.equals(newCallTitle)) {

                String number = data.getString("from_user");
                fromUser = number;
                String body = data.getString("body");
                String time = data.getString("time");
                lastBody = body;

                // The wake locks are taken for every new-call push, before the account and
                // active-call checks.
                WakeLockHelper.acquireWakeLocks(getApplicationContext());

                Account account = CallUtils.loadAccount(getApplicationContext());
                // A push that arrives while a call is active, or when no phone number is saved,
                // stops here, after the wake locks were taken.
                if (!CallState.callActive && !TextUtils.isEmpty(account.phone)) {
                    try {
                        callTimeMillis = Long.parseLong(time);
                        // Converts seconds to milliseconds: "90" becomes 90000. Text that fails
                        // parsing gives 0.
                        callTimeMillis = callTimeMillis * 1000;
                    } catch (Exception ex) {
                        callTimeMillis = 0;
                    }

                    // If the web view activity is not active, the app is brought up through the
                    // splash screen with force_splash_key set; otherwise the running web view side
                    // receives a broadcast instead.
                    if (!WebViewActivity.isActive) {
                        final Intent intent = new Intent(this, SplashActivity.class);
                        intent.putExtra("force_splash_key", true);
                        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP
                        // removes the activities above an existing splash instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MyGcmListenerService.this.startActivity(intent);
                    } else {
                        final Intent broadcastIntent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
                        MyGcmListenerService.this.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (title.equals(missCallTitle)) {
                final Intent intent = new Intent("ACTION_MISS_CALL");
                MyGcmListenerService.this.sendBroadcast(intent);
                CallState.pendingFinish = true;
            }
        }

        if (type.equals("PUSH MULTICAST")) {
            String body = data.getString("body");
            // This local shadows the static fromUser, which this branch leaves unchanged.
            String fromUser = data.getString("from_user");
            if (!TextUtils.isEmpty(body)) {
                // With a fixed id, a newer multicast push replaces the previous notification
                // instead of adding another. The broadcast branch uses 3011, so the two kinds do
                // not replace each other.
                int id = 3010;
                Intent intent = new Intent(this, SplashActivity.class);
                intent.putExtra("email_key", fromUser);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The notification id as request code keeps this PendingIntent apart from the
                // broadcast push's. FLAG_UPDATE_CURRENT replaces its extras with this intent's;
                // Android 12 and later refuse one that isn't marked mutable or immutable.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                Notification notification = new NotificationCompat.Builder(getApplicationContext())
                        .setCategory(Notification.CATEGORY_PROMO)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[]{0, 0})
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Cancelling and then notifying under the same id leaves at most one multicast
                // notification on screen.
                notificationManager.cancel(id);
                notificationManager.notify(id, notification);
            }
        }


        if (type.equals("PUSH BROADCAST")) {
            String body = data.getString("body");
            if (!TextUtils.isEmpty(body)) {
                int id = 3011;
                Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Unlike the multicast intent, this one carries no extras, so tapping the
                // notification just opens the splash screen.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                Notification notification = new NotificationCompat.Builder(getApplicationContext())
                        .setCategory(Notification.CATEGORY_PROMO)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent).setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[] {0, 0})
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build();

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(id);
                notificationManager.notify(id, notification);
            }
        }
    }
}
