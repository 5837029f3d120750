/*
 * Reads and writes string settings in the private preferences file named Cache. putKey applies
 * asynchronously, but a following getKey in the same process already sees the new value.
 */
package com.lanbetec.customer.Helper;

import android.content.Context;

/**
 * The app's settings, in one SharedPreferences file.
 */
public class SharedHelper {

    private static final String PREFS = "Cache";

    public static void putKey(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * null when the key is missing.
     */
    public static String getKey(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }
}
