/*
 * Queues an upgrade-package download. It inserts a pending row, saves the id through ShareUtil,
 * stores the listener and starts DownloadService, whose worker picks up every pending row. The
 * listener is one static slot, so a newer call replaces an older caller's listener.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.ShareUtil;

/**
 * 游戏调用的升级包下载入口:记录下载并交给 DownloadService,进度和结果显示在通知栏
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    // 最近一次 download 的监听,DownloadNotification 回调它
    public static HttpDownloadListener mHttpDownloadListener;

    /**
     * 下载 url 的文件
     * @param version 升级包的版本
     * @param title 通知的标题(空时用应用名)
     * @param description 通知的描述
     * @return 下载 id,也是通知 id
     */
    public static long download(String url, String version, String title, String description,
                                HttpDownloadListener listener) {
        Context context = MobileSDK.getContext();
        ContentValues values = new ContentValues();
        values.put("uri", url);
        values.put("version", version);
        values.put("package", CommonUtil.getAppPackage());
        values.put("title", title);
        values.put("description", description);
        // Visibility 1 keeps the finished notification, and status pending is what
        // DownloadService.nextPending selects.
        values.put("visibility", 1);
        values.put("status", Downloads.STATUS_PENDING);
        values.put("control", 0);
        // The row id is also the notification id, since RealSystemFacade posts notifications under
        // it.
        long id = DownloadDatabase.getInstance().insert(values);
        LogUtil.i(TAG, "download " + id + ": " + url);
        ShareUtil.save("download_id", String.valueOf(id));
        mHttpDownloadListener = listener;
        // Repeated starts just queue more worker passes, and a pass that finds no pending row ends
        // at once.
        context.startService(new Intent(context, DownloadService.class));
        return id;
    }

    public interface HttpDownloadListener {
        // progress 为百分比, DownloadNotification 的第二个参数总是 0
        void onProgress(int progress, int reserved);

        void onCompleted(String fileName, long id);
    }
}
