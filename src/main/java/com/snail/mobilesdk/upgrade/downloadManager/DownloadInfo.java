/*
 * Mutable copy of one download row: DownloadService fills it from the database, updates it while
 * streaming and writes it back through save.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

/**
 * 一条下载记录(DownloadDatabase 的一行),DownloadNotification 按它画通知
 */
class DownloadInfo {
    long mId;
    String mUri;
    String mVersion;
    String mPackage;
    String mTitle;
    String mDescription;
    // 0 正常, 1 隐藏通知, 2 出错(显示重试通知)
    int mControl;
    int mStatus;
    // 1 完成后保留通知, 2 用户已隐藏
    int mVisibility;
    long mTotalBytes;
    long mCurrentBytes;
    long mLastMod;
    // 保存文件的路径
    String mFileName;
}
