/*
 * Turns a call-history result into stored calls and one missed-call notification. onResult first
 * inserts every call through CallHistoryDao, then merges neighbouring calls with the same number
 * and type in a shallow copy. It then builds the notification text from the merged entries and the
 * original count. Tapping the notification or its action button opens HomeActivity on the recent
 * view.
 */
package util;

import activity.HomeActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import app.database.CallHistoryDao;

import api.SubscriberApi.CallHistoryCallback;

import com.fpt.radvideovoicecall.v5.R;

import data.CallHistoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class AccountStoreListener implements CallHistoryCallback {
    final Context context;

    public AccountStoreListener(Context mContext) {
        this.context = mContext;

    }

    @Override
    public void onResult(boolean success, ArrayList<CallHistoryItem> calls) {
        // A failed, null or empty result stores nothing and posts no notification.
        if (!success || calls == null || calls.size() <= 0) {
            return;
        }

        final CallHistoryDao dao = new CallHistoryDao(context);
        // Inserts from the last item to the first, so the DAO receives the list in reverse order.
        for (int i = calls.size() - 1; i >= 0; i--) {
            dao.insertCall(calls.get(i));
        }
        //Merge
        ArrayList<CallHistoryItem> newCalls = new ArrayList<>(calls);
        Map<CallHistoryItem, ArrayList<CallHistoryItem>> groupedCalls = new HashMap<>();
        if (newCalls.size() > 0) {
            // Compares each entry only with the one before it; on a match that neighbour is
            // removed, the merged entry slides to index i-1 and is compared again on the next
            // pass. With callCount 1 each, [A,A,A] ends as A(3), while [A,B,A] stays unmerged.
            for (int i = newCalls.size() - 1; i >= 0; i--) {
                if (i - 1 >= 0) {
                    String number = newCalls.get(i).number;
                    int type = newCalls.get(i).type;
                    for (int j = i - 1; j >= 0; ) {
                        if (newCalls.get(j).number.equals(number) && newCalls.get(j).type == type) {
                            // The copy shares item objects with calls, so this count change is
                            // also seen through calls.
                            newCalls.get(i).callCount += newCalls.get(j).callCount;
                            ArrayList<CallHistoryItem> mergedCalls = new ArrayList<>();
                            CallHistoryItem it = newCalls.get(i);
                            if (groupedCalls.get(it) != null) mergedCalls = groupedCalls.get(it);

                            mergedCalls.add(newCalls.get(j));
                            groupedCalls.put(it, mergedCalls);
                            newCalls.remove(j);
                        }
                        // The break ends the inner loop after one comparison whether or not it
                        // matched.
                        break;
                    }
                }
            }
        }
        PendingIntent pendingIntent;
        Intent recentIntent = new Intent(context, HomeActivity.class);
        recentIntent.putExtra("action_key", "recent");
        pendingIntent = PendingIntent.getActivity(context, 0, recentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String title = context.getString(R.string.noti_title_missed_call);
        String content = "";
        // One call shows only the name without its domain; otherwise the raw count comes first,
        // then the merged names, so [A,A,B] with callCount 1 each gives 3, the resource text, then
        // "A (2), B".
        if (calls.size() == 1)
            content = JsonUtils.stripDomain(calls.get(0).name);
        else {
            content = calls.size() + context.getString(R.string.noti_content_missed_call);
            if (newCalls.size() > 1) {

                for (int i = 0; i < newCalls.size() - 1; i++) {
                    if (newCalls.get(i).callCount > 1)
                        content = content + JsonUtils.stripDomain(newCalls.get(i).name) + " (" + newCalls.get(i).callCount + "), ";
                    else content = content + JsonUtils.stripDomain(newCalls.get(i).name) + ", ";
                }
                if (newCalls.get(newCalls.size() - 1).callCount > 1)
                    content = content + JsonUtils.stripDomain(newCalls.get(newCalls.size() - 1).name) + " (" + newCalls.get(newCalls.size() - 1).callCount + ")";
                else content = content + JsonUtils.stripDomain(newCalls.get(newCalls.size() - 1).name);
            } else {
                if (newCalls.get(0).callCount > 1)
                    content = content + JsonUtils.stripDomain(newCalls.get(0).name) + " (" + newCalls.get(0).callCount + ")";
                else content = content + JsonUtils.stripDomain(newCalls.get(0).name);
            }
        }
        final Notification notification = new NotificationCompat
                .Builder(context)
                .setCategory(Notification.CATEGORY_MISSED_CALL)

                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setSmallIcon(R.drawable.ic_recent_miss_48dp)
                .setAutoCancel(true)
                .addAction(0, context.getString(R.string.noti_action_missed_call), pendingIntent)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{0, 0})
                .build();
        // Vibrates once here for 300 ms; the builder's pattern of zeros adds no vibration of its
        // own.
        final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
        // Replaces the flags the builder set; FLAG_INSISTENT repeats the alert sound until the
        // notification is cancelled or opened.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id makes every new result replace the previous missed-call notification rather
        // than add another.
        notificationManager.notify(3009, notification);

    }
}
