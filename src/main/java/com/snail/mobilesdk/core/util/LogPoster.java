/*
 * Lazily created singleton that writes data-collection progress messages at debug level. They only
 * appear when LogUtil.LEVEL is at DEBUG or lower.
 */
package com.snail.mobilesdk.core.util;

import com.snail.mobilesdk.core.log.LogUtil;

/**
 * 把数据收集的过程信息输出到日志
 */
public class LogPoster {

    private static final String TAG = "LogPoster";

    private static LogPoster sInstance;

    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * instance.
     */
    public static synchronized LogPoster getInstance() {
        if (sInstance == null) {
            sInstance = new LogPoster();
        }
        return sInstance;
    }

    public void postLog(String msg) {
        LogUtil.d(TAG, msg);
    }
}
