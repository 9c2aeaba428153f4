/*
 * Records the screen to an MP4 file by mirroring a MediaProjection into a virtual display whose
 * surface feeds a MediaRecorder. start configures and prepares the recorder, registers a stop
 * callback, creates the display and begins recording. stop undoes these steps and also ends the
 * projection itself. The system ending the projection triggers the same stop path through the
 * callback.
 */
package com.snail.mobilesdk.helper;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;

/**
 * 录屏：把 MediaProjection 的虚拟屏幕录成视频文件（仅画面），stop 后文件完整
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder {

    private static final String TAG = "ScreenRecorder";

    private final MediaProjection mediaProjection;
    private final String outputPath;
    /**
     * These fields are set during start; stop sets both to null, so running stop more than once
     * does not release them twice.
     */
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;

    // 系统结束录屏授权时一并停止（Android 14 起创建虚拟屏幕前必须注册）
    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        // Runs on MobileSDK.handler, the handler passed when the callback is registered.
        @Override
        public void onStop() {
            LogUtil.d(TAG, "media projection stopped by system");
            stop();
        }
    };

    public ScreenRecorder(MediaProjection mediaProjection, String outputPath) {
        this.mediaProjection = mediaProjection;
        this.outputPath = outputPath;
    }

    /**
     * 开始录屏
     */
    public void start() {
        // The recording size is the screen size in pixels, so the video and the virtual display
        // match one to one.
        int width = CommonUtil.getScreenWidth();
        int height = CommonUtil.getScreenHeight();
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then output format, then output file,
            // encoder and size, then prepare. Calling them out of order throws
            // IllegalStateException.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoFrameRate(30);
            // 5 * 1024 * 1024 = 5,242,880 bits per second.
            mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
            // prepare must run before getSurface, which only provides the input surface after
            // prepare.
            mediaRecorder.prepare();
            mediaProjection.registerCallback(projectionCallback, MobileSDK.handler);
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height,
                    CommonUtil.getScreenDpi(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
            LogUtil.d(TAG, "record screen " + width + "x" + height + " to " + outputPath);
        } catch (Exception e) {
            // A failure at any step is only logged. Fields may be left partly set, and stop still
            // releases whatever exists.
            LogUtil.e(TAG, "start record screen failed", e);
        }
    }

    /**
     * 停止录屏并释放
     */
    public void stop() {
        // Unregistered first so that stopping the projection below does not call onStop and run
        // this method again.
        mediaProjection.unregisterCallback(projectionCallback);
        try {
            if (mediaRecorder != null) {
                // MediaRecorder.stop throws when no valid frames were recorded, e.g. stop right
                // after start. The exception is caught so that release still runs.
                mediaRecorder.stop();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "stop record screen failed", e);
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // Ends the capture session; recording again needs a new consent request through
        // MediaProjectionActivity.
        mediaProjection.stop();
        LogUtil.d(TAG, "record screen stopped");
    }
}
