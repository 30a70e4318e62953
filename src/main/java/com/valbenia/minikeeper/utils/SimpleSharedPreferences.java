/*
 * String settings kept in the app's private preferences file named by NAME, opened through the
 * context that MainApplication stores in its onCreate, so every call needs that to have run first.
 */
package com.valbenia.minikeeper.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valbenia.minikeeper.MainApplication;

/**
 * Plain string settings kept in the app's preferences.
 */
public class SimpleSharedPreferences {
    private static final String NAME = "mini_keeper";

    /**
     * Package-private because SimpleDB uses it directly to remove keys.
     */
    static SharedPreferences getPreferences() {
        return MainApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
