package com.cyrivia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own values (app center flag, screen-share counters) in one preferences file.
 */
public class SharePreferenceUtils {

    private static final String FILE_NAME = "castplus";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The stored string, or an empty string when absent. */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
