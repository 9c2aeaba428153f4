/*
 * Separates DownloadNotification from the system calls; RealSystemFacade supplies the real ones.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

import android.app.Notification;

/**
 * 通知与时间的系统调用
 */
interface SystemFacade {
    long currentTimeMillis();

    void postNotification(long id, Notification notification);

    void cancelNotification(long id);
}
