/*
 * Wraps android.util.Log so that each call prints only when its level is at or above the shared
 * LEVEL threshold. LEVEL is a public static field, so changing it at runtime affects every later
 * log call in the SDK.
 */
package com.snail.mobilesdk.core.log;

import android.util.Log;

/**
 * SDK日志，级别同android.util.Log（VERBOSE=2 ... ERROR=6）；级别不低于LEVEL的日志才输出
 */
public class LogUtil {

    /** 1 输出全部日志（调试模式），默认只输出INFO及以上 */
    public static int LEVEL = Log.INFO;

    public static void v(String tag, String msg) {
        // With the default LEVEL of INFO (4), the VERBOSE (2) and DEBUG (3) calls are dropped,
        // while INFO, WARN and ERROR calls print.
        if (Log.VERBOSE >= LEVEL) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Log.DEBUG >= LEVEL) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Log.DEBUG >= LEVEL) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (Log.INFO >= LEVEL) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Log.WARN >= LEVEL) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Log.ERROR >= LEVEL) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Log.ERROR >= LEVEL) {
            Log.e(tag, msg, tr);
        }
    }
}
