/*
 * Reports whether the device's API level is at least a given release, by comparing
 * Build.VERSION.SDK_INT with the matching VERSION_CODES constant. Each check is true on that
 * release and every later one.
 */
package com.snail.mobilesdk.core.util;

import android.os.Build;

/**
 * 系统版本判断
 */
public class AndroidVersion {

    public static boolean hasHoneycombMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static boolean hasJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * PermissionActivity uses this check to skip runtime requests, because below API 23
     * permissions are granted at install time.
     */
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
