/*
 * Reports the outcome of starting a screen recording: onStart passes the ScreenRecorder, onFailed
 * a message.
 */
package com.snail.mobilesdk.helper;

public interface RecordScreenListener {
    void onStart(ScreenRecorder recorder);

    void onFailed(String msg);
}
