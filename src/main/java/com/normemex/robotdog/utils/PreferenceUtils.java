package com.normemex.robotdog.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Written at once, because the caller may relaunch the app right after.
     */
    public static void setPrefBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
