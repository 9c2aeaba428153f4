/*
 * Keeps HTTP-like ranges so the checks work on any value. 194 lies in the 100s, so
 * isStatusCompleted treats a download waiting to retry as unfinished, while 200 counts as
 * completed.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

/**
 * 下载状态值:100~199 进行中, 200~299 成功, 400~599 失败
 */
class Downloads {
    static final int STATUS_PENDING = 190;
    static final int STATUS_RUNNING = 192;
    // 下载出错,等待用户点通知重试
    static final int STATUS_WAITING_TO_RETRY = 194;
    static final int STATUS_SUCCESS = 200;

    static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    // 成功或失败都算结束
    static boolean isStatusCompleted(int status) {
        return (status >= 200 && status < 300) || isStatusError(status);
    }
}
