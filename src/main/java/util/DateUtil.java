/*
 * Parses and formats dates with SimpleDateFormat using patterns the caller passes in, and turns a
 * dd/MM/yyyy string no more than two days old into relative day text. Each call builds a new
 * formatter, so no formatter instance is shared between threads.
 */
package util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateUtil {

    @SuppressLint("SimpleDateFormat")
    public static final Calendar parseDate(String datePattern, String dateString) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat(datePattern);

        try {
            calendar.setTime(format.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }

    @SuppressLint("SimpleDateFormat")
    public static final String formatDate(Calendar calendar, String datePattern) {
        SimpleDateFormat format = new SimpleDateFormat(datePattern);
        return format.format(calendar.getTime());
    }

    // Dates up to two days old become relative text; older ones are returned unchanged
    public static String toRelativeTime(String dateString) {
        if (TextUtils.isEmpty(dateString)) return "";

        String value = dateString;
        try {
            Calendar calendar = DateUtil.parseDate("dd/MM/yyyy", dateString);

            long nowMillis = System.currentTimeMillis();
            long diffMillis = nowMillis - calendar.getTimeInMillis();
            long diffSeconds = diffMillis / 1000L;

            // 2 * 24 * 60 * 60 is 172800 seconds, two days. A future date gives a negative
            // difference and so also takes this branch.
            if (diffSeconds <= (2L * 24 * 60 * 60)) {
                value = DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
            }

        } catch (Exception e) {
            value = "";
        }

        return value;
    }

}
