/*
 * Reports device memory through CommonUtil and lists and ends other apps' processes through
 * ActivityManager. getRunningProcess leaves out this app's own processes. killProcesses takes such
 * a list and asks the system to end the background processes of every package each entry hosts. On
 * recent Android versions getRunningAppProcesses returns only the caller's own processes, so the
 * filtered list can be empty.
 */
package com.snail.mobilesdk.helper.process;

import android.app.ActivityManager;
import android.content.Context;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存与后台进程
 */
public class ProcessUtil {

    private static final String TAG = "ProcessUtil";

    /**
     * 可用内存（字节）
     */
    public long getMemory() {
        return CommonUtil.getAvailableMemorySize();
    }

    /**
     * 总内存（字节）
     */
    public long getTotalMemory() {
        return CommonUtil.getTotalMemory();
    }

    /**
     * 正在运行的其他应用的进程（不含本应用）
     */
    public List<ActivityManager.RunningAppProcessInfo> getRunningProcess() {
        List<ActivityManager.RunningAppProcessInfo> result = new ArrayList<>();
        String ownPackage = MobileSDK.getContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = getActivityManager().getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Skips a process whose name is the package name exactly, or the package name
                // followed by ":". For example, com.game and com.game:push are skipped, while
                // com.gamefoo is kept.
                if (!info.processName.equals(ownPackage) && !info.processName.startsWith(ownPackage + ":")) {
                    result.add(info);
                }
            }
        }
        LogUtil.d(TAG, "running process count is " + result.size());
        return result;
    }

    /**
     * 以后台进程方式结束列表中进程的应用
     */
    public void killProcesses(List<ActivityManager.RunningAppProcessInfo> processes) {
        ActivityManager am = getActivityManager();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // One process can host several packages, and each one is passed on.
            // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and only
            // affects processes the system treats as background.
            for (String packageName : info.pkgList) {
                LogUtil.d(TAG, "kill background process " + packageName);
                am.killBackgroundProcesses(packageName);
            }
        }
    }

    private ActivityManager getActivityManager() {
        return (ActivityManager) MobileSDK.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }
}
