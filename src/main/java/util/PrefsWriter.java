package util;

import android.content.Context;

/**
 * The app's string settings, kept in one SharedPreferences file. getPref and setPref are the same
 * store as getString and putString.
 */
public final class PrefsWriter {

    private static final String PREFS_NAME = "fcall_prefs";

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, CallState.prefsMode).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, CallState.prefsMode).edit().putString(key, value).apply();
    }

    public static String getPref(Context context, String key, String defaultValue) {
        return getString(context, key, defaultValue);
    }

    public static void setPref(Context context, String key, String value) {
        putString(context, key, value);
    }
}
