/*
 * Turns a collection of DownloadInfo records into system notifications through SystemFacade. Each
 * updateNotification call first rebuilds the active downloads, grouped by package name into
 * NotificationItem entries, and then posts one notification for each finished download that is
 * still visible. Active groups are drawn by their control value: 1 cancels the notification and
 * marks the row hidden in DownloadDatabase, 2 shows a retry notification, and any other value
 * shows a progress notification. Completed downloads get a notification whose tap sends
 * DOWNLOAD_OPEN or DOWNLOAD_HIDE to DownloadReceiver. A successful completion also reports to
 * DownloadManager's listener on MobileSDK.handler.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.ShareUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

class DownloadNotification {
    private static final String TAG = "DownloadNotification";
    /**
     * Posts and cancels notifications by id, and supplies the clock used for the error
     * notification's timestamp.
     */
    private SystemFacade mSystemFacade;
    Context mContext;

    /**
     * Keyed by package name and cleared at the start of every updateActiveNotification call, so it
     * only ever holds the groups from the latest pass.
     */
    HashMap<String, NotificationItem> mNotifications;
    /**
     * Created once and then reused for every progress notification. A number or content text set
     * in an earlier pass stays on the builder unless a later pass sets it again.
     */
    NotificationCompat.Builder downloadingBuilder;

    /**
     * Selection strings for running downloads (status 100 to 199, visibility null, 0 or 1) and
     * completed ones (status 200 or more, visibility 1).
     */
    static final String WHERE_RUNNING =
            "(status >= '100') AND (status <= '199')"
                    + " AND (visibility IS NULL OR visibility == '0' OR visibility == '1')";
    static final String WHERE_COMPLETED =
            "status >= '200'" + " AND " + "visibility == '1'";

    /**
     * Sums all active downloads that share one package name. The id, description, control, uri and
     * version come from the first download seen for that package.
     */
    static class NotificationItem {
        int mId;
        long mTotalCurrent = 0;
        /**
         * Set to -1 as soon as any member has an unknown size, and it stays -1 for the rest of the
         * pass.
         */
        long mTotalTotal = 0;
        int mTitleCount = 0;
        int mControl = 0;
        String mDescription;
        String mPackageName;
        String mVersion = "";
        String mUri = "";
        /**
         * Holds only the first two titles, while mTitleCount keeps counting past two.
         */
        String[] mTitles = {null, null};

        /**
         * Example: adding (A, 10, 100), then (B, 5, 0), then (C, 1, 50) gives mTotalCurrent 16,
         * mTotalTotal -1, mTitles {A, B} and mTitleCount 3.
         */
        void addItem(String title, long currentBytes, long totalBytes) {
            mTotalCurrent += currentBytes;
            if (totalBytes <= 0) {
                mTotalTotal = -1;
            } else if (mTotalTotal != -1) {
                mTotalTotal += totalBytes;
            }
            if (mTitleCount < 2) {
                mTitles[mTitleCount] = title;
            }
            mTitleCount++;
        }
    }

    DownloadNotification(Context ctx, SystemFacade systemFacade) {
        mContext = ctx;
        mSystemFacade = systemFacade;
        mNotifications = new HashMap<String, NotificationItem>();
    }

    /**
     * Active notifications are drawn first, then completed ones, and both passes read the same
     * collection.
     */
    public void updateNotification(Collection<DownloadInfo> downloads) {
        updateActiveNotification(downloads);
        updateCompletedNotification(downloads);
    }

    private void updateActiveNotification(Collection<DownloadInfo> downloads) {
        LogUtil.d(TAG, "updateActiveNotification called");
        mNotifications.clear();
        Iterator<DownloadInfo> iterator = downloads.iterator();
        while (iterator.hasNext()) {
            DownloadInfo download = iterator.next();
            // 过滤掉不可见的
            if (!isActiveAndVisible(download)) {
                continue;
            }

            String packageName = download.mPackage;
            long max = download.mTotalBytes;
            long progress = download.mCurrentBytes;
            long id = download.mId;
            String title = download.mTitle;

            if (title == null || title.length() == 0) {
                // A missing title falls back to the app name. Completed notifications use a
                // different fallback.
                title = CommonUtil.getAppName();
            }

            // Downloads from the same package merge into one notification instead of posting one
            // each.
            if (mNotifications.containsKey(packageName)) {
                // 已经存在,则添加一个记录
                NotificationItem item = mNotifications.get(packageName);
                item.addItem(title, progress, max);
            } else {
                // 新增一个 notification
                NotificationItem item = new NotificationItem();
                // The id is narrowed to int and used as the notification id. Case 1 also uses it
                // as the database row id.
                item.mId = (int) id;
                item.mPackageName = packageName;
                item.mDescription = download.mDescription;
                item.mControl = download.mControl;
                item.mUri = download.mUri;
                item.mVersion = download.mVersion;
                item.addItem(title, progress, max);
                mNotifications.put(packageName, item);
            }
        }

        for (NotificationItem item : mNotifications.values()) {
            Log.d(TAG, "current mControl is:" + item.mControl);
            // 根据control的值 分别画 notification
            switch (item.mControl) {
                // Marking the row with visibility 2 makes isActiveAndVisible skip this download on
                // later passes.
                case 1:
                    mSystemFacade.cancelNotification(item.mId);

                    ContentValues values = new ContentValues();
                    values.put("visibility", 2);
                    DownloadDatabase.getInstance().update(item.mId,values,null,null);
                    break;
                // A PendingIntent is matched by action and request code, not by its extras. With
                // request code 0 and FLAG_UPDATE_CURRENT, every retry notification therefore
                // shares one PendingIntent carrying the uri and version of the item built last.
                case 2:
                    Log.d(TAG, "updateActiveNotification error called");
                    NotificationCompat.Builder errorBuilder = new NotificationCompat.Builder(mContext);
                    Bitmap errorBitmap = BitmapFactory.decodeResource(
                            mContext.getResources(), CommonUtil.getResId("notification_large", "drawable"));
                    errorBuilder.setLargeIcon(errorBitmap);
                    errorBuilder.setSmallIcon(CommonUtil.getResId("notification", "drawable"));
                    errorBuilder.setContentText(CommonUtil.getString("upgrade","download_error_msg"));
                    errorBuilder.setWhen(mSystemFacade.currentTimeMillis());

                    // DownloadReceiver handles this action by starting DownloadService with these
                    // extras.
                    Intent errorIntent = new Intent("com.snail.mobilesdk.DOWNLOAD_RETRY");
                    errorIntent.putExtra("uri", item.mUri);
                    errorIntent.putExtra("version", item.mVersion);
                    errorBuilder.setContentTitle(CommonUtil.getAppName())
                            .setContentIntent(PendingIntent.getBroadcast(MobileSDK.getContext(), 0, errorIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                    mSystemFacade.postNotification(item.mId, errorBuilder.build());
                    break;
                default:
                    Log.d(TAG, "updateActiveNotification run called");
                    if(downloadingBuilder ==null){
                        downloadingBuilder = new NotificationCompat.Builder(mContext);
                    }

                    Bitmap bitmap = BitmapFactory.decodeResource(
                            mContext.getResources(), CommonUtil.getResId("notification_large","drawable"));
                    downloadingBuilder.setLargeIcon(bitmap);
                    downloadingBuilder.setSmallIcon(CommonUtil.getResId("notification","drawable"));

                    // With one title, the description becomes the content text. With two, the
                    // title reads "A, B" and the number is 2. With four, the remaining count
                    // appended after the second title is 2.
                    StringBuilder title = new StringBuilder(item.mTitles[0]);
                    if (item.mTitleCount > 1) {
                        title.append(", ");
                        title.append(item.mTitles[1]);
                        downloadingBuilder.setNumber(item.mTitleCount);
                        if (item.mTitleCount > 2) {
                            String before = CommonUtil.getDefaulLanguage("还有 ", "There is ");
                            String after = CommonUtil.getDefaulLanguage(" 项", " project");
                            title.append(before + (item.mTitleCount - 2) + after);
                        }
                    }else {
                        downloadingBuilder.setContentText(item.mDescription);
                    }
                    downloadingBuilder.setContentTitle(title);
                    // With an unknown size mTotalTotal is -1 here, the bar stays empty and
                    // getDownloadingText returns an empty string. The bar is in percent so sizes over
                    // 2 GB still fit an int; the percentage goes beside the description.
                    downloadingBuilder.setProgress(100, item.mTotalTotal > 0 ? (int) (item.mTotalCurrent * 100 / item.mTotalTotal) : 0, false);
                    // Besides building the percentage text, this call reports the progress to the
                    // download listener.
                    downloadingBuilder.setContentInfo(getDownloadingText(item.mTotalTotal, item.mTotalCurrent));
                    downloadingBuilder.setOngoing(true);                     //设置为一个正在进行的通知
                    // Tapping a progress notification opens the app's launcher activity.
                    Intent intent =getUpgradingIntent();
                    downloadingBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, 0));

                    mSystemFacade.postNotification(item.mId,downloadingBuilder.build());
                    break;
            }
        }
    }

    // 点击下载中通知时启动应用的入口界面
    private Intent getUpgradingIntent(){
        // The launch intent is used only for its component. MAIN and LAUNCHER are then set on a
        // fresh intent.
        Context ctx =MobileSDK.getContext();
        PackageManager pm = ctx.getPackageManager();
        Intent i = pm.getLaunchIntentForPackage(CommonUtil.getAppPackage());

        Intent intent = new Intent();
        intent.setComponent(i.getComponent());
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        return intent;
    }
    /**
     * Every download that is complete and visible gets its notification; the others are skipped.
     */
    private void updateCompletedNotification(Collection<DownloadInfo> downloads) {
        Iterator<DownloadInfo> iterator = downloads.iterator();
        while (iterator.hasNext()) {
            DownloadInfo download = iterator.next();
            if (isCompleteAndVisible(download)) {
                createNotification(download);
            }
        }
    }

    /**
     * Builds the finished-download notification and posts it under the download's own id, so it
     * replaces that download's progress notification.
     */
    private void createNotification(final DownloadInfo download) {
        Log.d(TAG, "createNotification method called");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        builder.setSmallIcon(CommonUtil.getResId("notification","drawable"));
        Bitmap finishBitmap = BitmapFactory.decodeResource(
                mContext.getResources(), CommonUtil.getResId("notification_large","drawable"));
        builder.setLargeIcon(finishBitmap);

        Intent intent;
        long id = download.mId;
        String title = download.mTitle;

        if (title == null || title.length() == 0) {
            // Completed downloads use a localized "Unnamed" fallback, while active ones use the
            // app name.
            title = CommonUtil.getDefaulLanguage("未命名","Unnamed");
        }

        String caption;
        // Both branches send an explicit broadcast to DownloadReceiver with the download id. The
        // receiver acts on the OPEN and HIDE actions. The request code is the download id, so each
        // notification keeps its own id extra.
        if (Downloads.isStatusError(download.mStatus)) {
            caption = CommonUtil.getDefaulLanguage("下载失败","Download Failed");
            intent = new Intent("com.snail.mobilesdk.DOWNLOAD_HIDE");
        } else {
            // This runs on every pass in which the download is complete with visibility 1, so the
            // listener callback and the preference clear repeat until the row is hidden.
            if(null != download.mFileName){
                MobileSDK.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(DownloadManager.mHttpDownloadListener!=null){
                            DownloadManager.mHttpDownloadListener.onCompleted(download.mFileName,download.mId);
                        }
                    }
                });


            }
            ShareUtil.clear("download_id");
            caption = CommonUtil.getDefaulLanguage("下载完成","Download Completed");
            intent = new Intent("com.snail.mobilesdk.DOWNLOAD_OPEN");
        }

        intent.setClassName(mContext.getPackageName(), DownloadReceiver.class.getName());
        intent.putExtra("id", id);

        // The timestamp is the download's last modification time rather than the current time.
        builder.setWhen(download.mLastMod);
        builder.setContentTitle(title)
                .setContentText(caption)
                .setContentIntent(PendingIntent.getBroadcast(mContext, (int) id, intent, 0));
        mSystemFacade.postNotification(download.mId, builder.build());
    }

    /**
     * Checks if this download is in progress and should be shown on the notification area.
     *
     * @return true if this download should have an entry on notification area
     */
    private boolean isActiveAndVisible(DownloadInfo download) {
        // Status 100 to 199 means the download is in progress. Visibility 2 marks it as hidden.
        return 100 <= download.mStatus && download.mStatus < 200 && download.mVisibility != 2;
    }

    /**
     * Checks if this download finished and needs to stay on the notification area.
     */
    private boolean isCompleteAndVisible(DownloadInfo download) {
        // Only visibility 1 keeps a finished download on the notification area. Hiding it in
        // DownloadReceiver sets visibility 2.
        return (download.mStatus >= 200 && download.mVisibility == 1);
    }

    /**
     * Returns an empty string when the total is unknown or zero. Otherwise it reports the
     * percentage to the listener with a second argument of 0. Example: 512 of 2048 bytes gives
     * "25%".
     */
    private String getDownloadingText(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return "";
        }
        // The product is computed in long, so totals above 2 GB do not overflow here.
        long progress = currentBytes * 100 / totalBytes;
        if(DownloadManager.mHttpDownloadListener!=null){
            DownloadManager.mHttpDownloadListener.onProgress((int)progress,0);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(progress);
        sb.append('%');
        return sb.toString();
    }
}
