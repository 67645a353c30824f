/*
 * Static helpers used around calling: a connectivity check, saving and loading the account in
 * shared preferences, starting an outgoing call, and time formatting from second-valued strings.
 * Other helpers look up contact names, rank ICE candidates, log out and measure text height.
 * callNumber relies on loadAccount and getContactName. logout clears CallState and saves an empty
 * Account, so later loads return empty fields.
 */
package util;

import activity.CallingActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.radvideovoicecall.v5.R;

import data.Account;
import data.ContactDetail;

import service.RegistrationIntentService;

public final class CallUtils {

    public static boolean isNetworkAvailable(Context context) {
        // A null context is reported as connected, so callers without a context never stop on this
        // check.
        if (context == null) return true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    public static void saveAccount(final Context ctx, Account account) {
        final String TAG_SAVE_ID = "tagsaveacout";
        // commit writes synchronously, so a loadAccount right after sees the new values; both
        // methods must use the same preferences name.
        SharedPreferences.Editor prefs = ctx.getSharedPreferences(TAG_SAVE_ID, CallState.prefsMode).edit();
        prefs.putString(Account.ID_KEY, account.phone);
        prefs.putString(Account.PASSWORD_KEY, account.password);
        prefs.commit();
    }

    public static Account loadAccount(final Context ctx) {
        final String TAG_SAVE_ID = "tagsaveacout";
        Account account = new Account();
        SharedPreferences prefs = ctx.getSharedPreferences(TAG_SAVE_ID, CallState.prefsMode);
        // Missing keys give empty strings rather than null.
        account.phone = prefs.getString(Account.ID_KEY, "");
        account.password = prefs.getString(Account.PASSWORD_KEY, "");
        return account;
    }

    /**
     * Checks run in order: device network, server connection flag, number normalisation, empty
     * number, then calling oneself; each failure shows a toast and stops.
     */
    public static void callNumber(Activity activity, String number, String displayname, ContactDetail contactDetail) {
        if (!isNetworkAvailable(activity)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.toast_no_internet), Toast.LENGTH_LONG).show();
            return;
        }
        if (!CallState.networkConnected) {
            Toast.makeText(activity, activity.getResources().getString(R.string.toast_no_connect_server), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // A null number makes both replacements throw and stay null, which the empty check
            // below then rejects.
            number = number.replace("+84", "0");
        } catch (Exception ex) {

        }
        try {
            // Example: "+84 912-345-678" becomes "0 912-345-678", then "0912345678".
            number = number.replaceAll("[^0-9]", "");
        } catch (Exception ex) {

        }
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.calling_msg_no_number), Toast.LENGTH_LONG).show();
            return;
        }
        // Compared against the saved account phone, which is empty after logout.
        String myNum = CallUtils.loadAccount(activity).phone;
        if (myNum.equals(number)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.toast_call_yours), Toast.LENGTH_LONG).show();
            return;
        }

        // With no display name, falls back to the device contacts, which may give null or an empty
        // string.
        if (TextUtils.isEmpty(displayname))
            displayname = CallUtils.getContactName(activity, number);

        Intent intent = new Intent(activity, CallingActivity.class);
        intent.putExtra(CallState.outCallKey, number);
        intent.putExtra(CallState.userNameKey, displayname);
        if (contactDetail != null)
            intent.putExtra("ContactDetail", contactDetail);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Both values are in seconds and are scaled to milliseconds. Example: dateString "1000" with
     * current 1100 differs by 100000 ms, under 120000, so true. An unparseable string counts as 0,
     * and a future time gives a negative gap and also true.
     */
    public static boolean isWithinTwoMinutes(String dateString, long currentTimeSecond) {

        if (TextUtils.isEmpty(dateString)) {
            return false;
        } else {
            long timeSecond = 0;
            try {
                timeSecond = Long.parseLong(dateString);
            } catch (NumberFormatException nfe) {
                timeSecond = 0;
            }
            final long twoMinute = 2 * 60 * 1000;
            long current = currentTimeSecond * 1000;
            long time = timeSecond * 1000;
            return current - time < twoMinute;
        }
    }

    /**
     * Returns an empty string for empty, unparseable or zero input; otherwise a span with minute
     * resolution that falls back to a numeric date.
     */
    public static String getRelativeTime(String dateString, long currentTimeSecond) {
        if (!TextUtils.isEmpty(dateString)) {
            long timeSecond = 0;
            try {
                timeSecond = Long.parseLong(dateString);
            } catch (NumberFormatException nfe) {
                timeSecond = 0;
            }
            if (timeSecond != 0) {
                CharSequence relative = DateUtils.getRelativeTimeSpanString(timeSecond * 1000, currentTimeSecond * 1000, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE);
                return relative.toString();
            }
        }
        return "";
    }

    /**
     * Returns null when the query yields no cursor, an empty string when nothing matches or any
     * exception occurs, and otherwise the first match's display name.
     */
    public static String getContactName(final Context context, final String phoneNumber) {
        String name = "";
        try {
            final Uri callUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            final String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(callUri, projection, null, null, null);
            if (cursor == null) {
                return null;
            } else {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {

        }

        return name;
    }


    /**
     * Rows follow parseIceCandidates's column order; any row whose address is longer than 15
     * characters sets 250, otherwise the result is 0, including for an empty array.
     */
    public static int getPriorityFor(String ip[][]) {
        //0 : address
        //1 : protocol
        //2 : port
        //3 : foundation
        //4 : priority
        //5 : type
        //6 : component
        int priority = 0;
        for (int y = 0; y < ip.length; y++) {
            if (ip[y][0].length() > 15) priority = 250;
        }
        return priority;
    }

    /**
     * Asks the registration service to delete the registration, wipes the login fields and cached
     * lists in CallState, stores an empty account, then broadcasts the logout action.
     */
    public static void logout(Activity activity) {
        DialogUtil.showProgressWithMessage(activity, activity.getString(R.string.settings_logout_progressbar));
        Intent intent = new Intent(activity, RegistrationIntentService.class);
        intent.setAction("fcall.RegistrationIntentService.action.DELETE");
        activity.startService(intent);

        CallState.registered = false;
        CallState.userId = "";
        CallState.userLogin = "";
        CallState.accessToken = "";
        CallState.sessionId = "";


        CallState.deviceToken = "";
        CallState.contactList.clear();
        CallState.recentList.clear();
        CallUtils.saveAccount(activity, new Account("", ""));
        CallState.sessionId = "";
        Intent i = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
        i.putExtra("action_key", "fcall.webrtcservice.action.ACTION_LOGOUT");
        activity.sendBroadcast(i);

    }

    /**
     * setTextSize takes the value in scaled pixels, padding is in pixels on all four sides, and
     * measure(0, 0) passes unspecified specs so the view reports its natural one-line height.
     */
    public static int measureTextHeight(final Context context, final int textSizeDP, final int paddingHorizontal) {
        TextView dummyView = new TextView(context);
        dummyView.setTextSize(textSizeDP);
        dummyView.setPadding(paddingHorizontal, paddingHorizontal, paddingHorizontal, paddingHorizontal);
        dummyView.setText("A");
        dummyView.measure(0, 0);

        return dummyView.getMeasuredHeight();
    }

}
