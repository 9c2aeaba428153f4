/*
 * Runs queued downloads one at a time. Each start command posts a task to a shared single-thread
 * executor. When a retry uri is given, the task first resets that failed row. It then keeps taking
 * the oldest pending row, streams its URL to a file and writes progress and final status back to
 * DownloadDatabase. Each write also redraws that download's notification. stopSelf uses the start
 * id of the pass that ran, so a newer start command keeps the service running.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 在一个工作线程上依次下载所有等待中的记录,写回进度和状态并更新通知。
 * 重试广播带着出错下载的 uri,先把那条记录放回等待中。
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * Static, so passes from successive start commands and service instances share one queue and
     * downloads never overlap.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    private DownloadNotification mNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotification = new DownloadNotification(this, RealSystemFacade.getInstance());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Null for a plain start from DownloadManager, which sends no extras.
        final String retryUri = intent.getStringExtra("uri");
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (retryUri != null) {
                    ContentValues values = new ContentValues();
                    values.put("status", Downloads.STATUS_PENDING);
                    values.put("control", 0);
                    // Matches only rows for this uri still marked control 2, so a row already
                    // retried or running is left alone. Every such row with that uri is reset.
                    DownloadDatabase.getInstance().update(0, values, "uri = ? AND control = ?",
                            new String[]{retryUri, "2"});
                }
                DownloadInfo info;
                // Re-queried after each download, so rows inserted during this pass are handled
                // too, in _id order.
                while ((info = nextPending()) != null) {
                    download(info);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Returns the lowest-_id pending row, or null when none is left. Status, control and byte
     * counts keep their defaults until download sets them.
     */
    private DownloadInfo nextPending() {
        Cursor c = DownloadDatabase.getInstance().query(0, null, "status = ?",
                new String[]{String.valueOf(Downloads.STATUS_PENDING)}, "_id");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            DownloadInfo info = new DownloadInfo();
            info.mId = c.getLong(c.getColumnIndexOrThrow("_id"));
            info.mUri = c.getString(c.getColumnIndexOrThrow("uri"));
            info.mVersion = c.getString(c.getColumnIndexOrThrow("version"));
            info.mPackage = c.getString(c.getColumnIndexOrThrow("package"));
            info.mTitle = c.getString(c.getColumnIndexOrThrow("title"));
            info.mDescription = c.getString(c.getColumnIndexOrThrow("description"));
            info.mVisibility = c.getInt(c.getColumnIndexOrThrow("visibility"));
            return info;
        } finally {
            c.close();
        }
    }

    /**
     * HTTP errors and I/O errors both end in the catch, which marks the row waiting-to-retry with
     * control 2. The final save after the streams close records success or failure and redraws the
     * notification.
     */
    private void download(DownloadInfo info) {
        LogUtil.i(TAG, "start download " + info.mId + ": " + info.mUri);
        info.mStatus = Downloads.STATUS_RUNNING;
        info.mControl = 0;
        Response response = null;
        BufferedSink output = null;
        try {
            Request request = new Request.Builder().url(info.mUri).build();
            response = MobileSDK.getOkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("server response " + response.code());
            }
            // The file takes the URL's last path segment as its name, so two URLs ending in the
            // same name write to one file.
            File file = new File(CommonUtil.getDirPath("download"), Uri.parse(info.mUri).getLastPathSegment());
            info.mFileName = file.getPath();
            // contentLength is -1 when the length is unknown; the mTotalBytes > 0 check then skips
            // progress saves until the end.
            info.mTotalBytes = response.body().contentLength();
            info.mCurrentBytes = 0;
            save(info);
            output = Okio.buffer(Okio.sink(file));
            BufferedSource input = response.body().source();
            byte[] buffer = new byte[8192];
            long percent = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                info.mCurrentBytes += count;
                // 百分比变化时才更新记录和通知
                if (info.mTotalBytes > 0 && info.mCurrentBytes * 100 / info.mTotalBytes != percent) {
                    // Example: 2,500,000 of 10,000,000 bytes gives 25. Because only whole percents
                    // trigger a save, there are at most 100 progress saves.
                    percent = info.mCurrentBytes * 100 / info.mTotalBytes;
                    save(info);
                }
            }
            output.close();
            info.mStatus = Downloads.STATUS_SUCCESS;
        } catch (IOException e) {
            // control 2: DownloadNotification 显示出错通知,点击重试
            LogUtil.e(TAG, "download " + info.mId + " failed", e);
            info.mStatus = Downloads.STATUS_WAITING_TO_RETRY;
            info.mControl = 2;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, e.getMessage(), e);
            }
            if (response != null) {
                response.close();
            }
        }
        // Called after cleanup, so the completion notification is raised only once the file is
        // closed.
        save(info);
    }

    /**
     * 写回记录并更新通知。只传当前这一条下载,
     * 这样每条下载只得到一次完成通知和一次 onCompleted
     */
    private void save(DownloadInfo info) {
        info.mLastMod = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("status", info.mStatus);
        values.put("control", info.mControl);
        values.put("total_bytes", info.mTotalBytes);
        values.put("current_bytes", info.mCurrentBytes);
        values.put("lastmod", info.mLastMod);
        values.put("_data", info.mFileName);
        values.put("mimetype", MIME_APK);
        DownloadDatabase.getInstance().update(info.mId, values, null, null);
        mNotification.updateNotification(Collections.singletonList(info));
    }
}
