/*
 * Catches uncaught Java exceptions, writes the stack trace with a timestamp and life-cycle id to a
 * temporary log file, uploads it through CrashLog, then hands the exception to the default handler
 * captured when this object was built. A crash whose life-cycle id matches the one stored after an
 * earlier successful upload skips saving and uploading. After starting the upload the crashing
 * thread waits up to 30 seconds, and an AtomicBoolean lets the two upload callbacks and that wait
 * race so only the first of them passes the crash on.
 */
package com.snail.mobilesdk.collect.crash;

import android.text.TextUtils;
import android.util.Log;

import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.network.HttpUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.Const;
import com.snail.mobilesdk.core.util.FileUtil;
import com.snail.mobilesdk.core.util.ShareUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * java异常捕获
 */
public final class JavaExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final static String TAG = "JavaExceptionHandler";

    /**
     * Wall-clock milliseconds at construction, the start point for the play time attached to a
     * crash report.
     */
    private long startTime;

    private CatcherInfo mCatcherInfo;

    private Thread.UncaughtExceptionHandler defaultHandler;

    public JavaExceptionHandler(CatcherInfo catcherInfo) {
        this.startTime = System.currentTimeMillis();
        // Captured at construction, so it holds whichever default handler was set at that moment;
        // the paths below end by handing the exception to it.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.mCatcherInfo = catcherInfo;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.e(TAG, "Caught Java Exception, " + ex.getMessage(), ex);
        // The id is stored only after an upload succeeds, so a non-empty match means this life
        // cycle's crash was already sent, and the new one goes straight to the previous handler.
        String crashedLifeCycleId = ShareUtil.read(Const.Core.LIFE_CYCLE_ID,"");
        if(!TextUtils.isEmpty(crashedLifeCycleId) && crashedLifeCycleId.equalsIgnoreCase(CommonUtil.getLifeCycleId())) {
            LogUtil.d(TAG,"uploaded this crash before. ignore this time.");
            defaultHandler.uncaughtException(thread, ex);
            return;
        }
        saveAndUploadCrash(thread,ex);
    }

    private void saveAndUploadCrash(Thread thread, Throwable ex){
        // 计算崩溃前用户游戏的时间
        long endTime = System.currentTimeMillis();
        // Whole seconds by integer division, e.g. 125,900 ms since construction gives 125.
        long gameTime = (endTime - startTime) / 1000L;
        mCatcherInfo.setGameTime(gameTime);

        // 设置打印的信息
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ex.printStackTrace(ps);
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        // The report is the printed stack trace followed by a line with the local date-time, the
        // SDK version and the current life-cycle id.
        final String errorMsg = new String(baos.toByteArray()) + "\n" + dateFormat.format(new Date()) + "," + "SDK version:" + "2.1.14" + " LifeCycleID:" + CommonUtil.getLifeCycleId();

        //保存为本地log文件
        String path = "crash";
        String fileName = "snail_error_temp.log";
        FileUtil.writeTo(path, fileName, errorMsg);

        // 先前的处理者只收到一次：上传回调与 30 秒等待后谁先到谁交出
        final AtomicBoolean delegated = new AtomicBoolean(false);
        //上传log文件
        try {
            String filePath = CommonUtil.getDirPath(path) + "/" + fileName;
            Log.d(TAG,"saveAndUploadCrash file path is: "+filePath);
            CrashLog.sendJavaCrash(mCatcherInfo.getErrorUrl(), filePath, new HttpUtil.HttpCallbackListener() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.d(TAG, "upload java crash success,result is: " + result);
                    // If the CrashLog.SC_FILE file in the crash directory reads back empty, it is
                    // written with "0"; an existing value is left as it is.
                    String value = FileUtil.readFrom(path + "/", CrashLog.SC_FILE);
                    LogUtil.d(TAG, "value is " + value);
                    if (TextUtils.isEmpty(value)) {
                        FileUtil.writeTo(path + "/", CrashLog.SC_FILE, "0");
                    }

                    //删除异常文件
                    final File file = new File(filePath);
                    if (file.exists()) {
                        boolean isDelete = file.delete();
                        LogUtil.d(TAG, "method onSuccess called,and crash file delete flag is:" + isDelete);
                    }

                    // Storing the id here, and not on failure, is what makes later crashes in this
                    // same life cycle skip the upload.
                    ShareUtil.save(Const.Core.LIFE_CYCLE_ID, CommonUtil.getLifeCycleId());

                    // Whichever of the two callbacks or the end of the wait wins this
                    // compare-and-set delegates; the others do nothing.
                    if (delegated.compareAndSet(false, true)) {
                        defaultHandler.uncaughtException(thread,ex);
                    }
                }

                @Override
                public void onFailure(String message, Throwable e) {
                    // The temporary file is deleted on failure too, but the life-cycle id is not
                    // stored, so a later crash in this life cycle is uploaded again.
                    final File file = new File(filePath);
                    if (file.exists()) {
                        boolean isDelete = file.delete();
                        LogUtil.d(TAG, "method onFailure called,and crash file delete flag is:" + isDelete);
                    }
                    LogUtil.e(TAG, "upload java crash onFailure,message is: " + message, e);
                    if (delegated.compareAndSet(false, true)) {
                        defaultHandler.uncaughtException(thread,ex);
                    }
                }
            });
        } catch (Exception e) {
            // If starting the upload throws, it is only logged, and the crash still reaches the
            // previous handler through the wait below.
            LogUtil.e(TAG, "upload java crash error is " + e.getMessage(), e);
        }

        try {
            // Holds the crashing thread for up to 30 seconds so the upload callbacks above have
            // time to run; control passes here only if no callback has passed it on already.
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
        // Delegates when neither callback has done so within the wait, including when the sleep
        // was interrupted.
        if (delegated.compareAndSet(false, true)) {
            defaultHandler.uncaughtException(thread,ex);
        }
    }

}
