/*
 * Keeps the service running briefly after the user removes the app's task. onTaskRemoved puts the
 * service in the foreground with a notification and schedules stopSelf five seconds later. A new
 * start command cancels that pending stop, leaves the foreground and returns START_NOT_STICKY, so
 * the system does not recreate the service after killing it.
 */
package service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fpt.radvideovoicecall.v5.R;

public class WebRTCService extends Service {
    private Context context;

    /**
     * The same id is used for every foreground notification, so a repeated task removal replaces
     * the notification.
     */
    private int notificationId = 199225;

    private Handler handler;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("Service WebRTC", "debug: Creating service");
        context = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stopForeground(true);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("Service WebRTC", "onDestroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("Service WebRTC", "onTaskRemoved");
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("Fcall")
                .setContentText("Finishing tasks in background...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .build();
        startForeground(notificationId, notification);
        // Created on the main thread, where onTaskRemoved runs, so the delayed stopSelf also runs
        // there.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 5000 );
        super.onTaskRemoved(rootIntent);
    }

}
