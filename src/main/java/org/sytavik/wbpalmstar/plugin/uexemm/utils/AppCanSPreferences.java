/*
 * Reads and writes single strings in private SharedPreferences files chosen by name. Writes use
 * apply, so they reach disk later, but reads in the same process already see them.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

public class AppCanSPreferences {

    /** Keeps the value under the key in the SharedPreferences of that name; null removes it. */
    public static void putString(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String name, String key) {
        // A missing key reads as "".
        return getString(context, name, key, "");
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
