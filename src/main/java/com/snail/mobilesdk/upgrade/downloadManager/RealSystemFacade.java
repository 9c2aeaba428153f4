/*
 * Lazily created singleton that forwards posts and cancels to the system NotificationManager,
 * fetched from the SDK context on each call, and reports wall-clock time.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.snail.mobilesdk.core.MobileSDK;

/**
 * 用 NotificationManager 发出和取消通知,id 即下载 id
 */
class RealSystemFacade implements SystemFacade {
    private static RealSystemFacade sInstance;

    static synchronized RealSystemFacade getInstance() {
        if (sInstance == null) {
            sInstance = new RealSystemFacade();
        }
        return sInstance;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void postNotification(long id, Notification notification) {
        // Posting again under an id already shown replaces that notification, so progress updates
        // refresh one entry per download.
        getManager().notify((int) id, notification);
    }

    @Override
    public void cancelNotification(long id) {
        getManager().cancel((int) id);
    }

    private NotificationManager getManager() {
        return (NotificationManager) MobileSDK.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
