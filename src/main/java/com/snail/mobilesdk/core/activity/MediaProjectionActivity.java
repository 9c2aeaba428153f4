/*
 * Requests screen-capture consent through a short-lived activity. request stores the listener in a
 * static field and starts this activity. onCreate opens the system consent dialog, and
 * onActivityResult turns the answer into a MediaProjection, hands it to the listener and then
 * finishes. Only one request can be pending, because a second call to request replaces the stored
 * listener.
 */
package com.snail.mobilesdk.core.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.snail.mobilesdk.core.log.LogUtil;

/**
 * 透明页面：向系统申请录屏授权，把 MediaProjection 或拒绝结果交给监听，然后关闭
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionActivity extends Activity {

    private static final String TAG = "MediaProjectionActivity";
    private static final int REQUEST_CODE = 1;

    /**
     * Static so the listener can pass from the caller's activity to this one, which the caller
     * never sees directly.
     */
    private static MediaProjectionListener sListener;

    private MediaProjectionManager projectionManager;

    /**
     * 申请录屏授权
     * @param activity 页面
     * @param listener 授权回调
     */
    public static void request(Activity activity, MediaProjectionListener listener) {
        sListener = listener;
        activity.startActivity(new Intent(activity, MediaProjectionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // 弹出系统的录屏确认框
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // 拒绝时为 null
            MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
            // The listener is copied to a local and cleared before the callback runs. A listener
            // that calls request again from onGranted or onDenied therefore keeps its new listener
            // instead of having it wiped afterwards.
            MediaProjectionListener listener = sListener;
            sListener = null;
            if (listener != null) {
                if (projection != null) {
                    LogUtil.d(TAG, "media projection granted");
                    listener.onGranted(projection);
                } else {
                    LogUtil.d(TAG, "media projection denied");
                    listener.onDenied();
                }
            }
        }
        // Runs for every request code, so this activity never stays open after the dialog returns.
        finish();
    }

    /**
     * 录屏授权回调
     */
    public interface MediaProjectionListener {
        void onGranted(MediaProjection mediaProjection);

        void onDenied();
    }
}
