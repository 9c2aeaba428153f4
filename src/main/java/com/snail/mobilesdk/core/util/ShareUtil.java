/*
 * Stores SDK settings as booleans and strings in one private SharedPreferences file. The file is
 * looked up through MobileSDK.getContext() on every call, so each method depends on that returning
 * a usable context.
 */
package com.snail.mobilesdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.snail.mobilesdk.core.MobileSDK;

/**
 * SDK的SharedPreferences存取
 */
public class ShareUtil {

    private static final String NAME = "mobilesdk";

    private static SharedPreferences getPreferences() {
        return MobileSDK.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }

    public static void save(String key, boolean value) {
        // apply writes to disk in the background, but a read right after it already sees the new
        // value.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void save(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static String read(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    /**
     * Reading a key that was stored as a different type throws ClassCastException, e.g. reading a
     * string-saved key with this boolean read.
     */
    public static boolean read(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void clear(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
