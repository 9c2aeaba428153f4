/*
 * Watches for listed apps and, once one is found installed or running, stops watching and shows a
 * non-cancellable dialog whose button ends the process. startIllegalAppWatcher starts a looper
 * thread that publishes loopHandler and looper, plus a second thread that waits for loopHandler
 * and posts the first check with no delay. Each check runs on the looper thread and, while nothing
 * is found and the running flag holds, posts itself again ten seconds later. stopIllegalAppWatcher
 * clears that flag and quits the looper. illegalAppName carries the label of the app found into
 * the dialog text.
 */
package com.snail.mobilesdk.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

// 非法应用监控
// Checks run on a dedicated looper thread until an illegal app is found or the watcher is
// stopped.
class IllegalAppWatcher {

    private static final String TAG = "IllegalAppWatcher";

    /**
     * Volatile because it is written on the looper thread and read by stopIllegalAppWatcher on the
     * caller's thread; null until a looper thread has run.
     */
    private static volatile Looper looper;

    // 是否一直检测
    private static boolean isIllegalAppWatcherRunning = false;

    /**
     * 开始侦测非法应用
     *
     * @param illegalInstallApp 非法的安装应用包名列表
     * @param illegalRunningApp 非法的运行应用包名列表
     */
    static void startIllegalAppWatcher(final Activity activity, final String[] illegalInstallApp,
                                       final String[] illegalRunningApp) {
        // Set before the threads start so the first check sees it as true and can reschedule
        // itself.
        isIllegalAppWatcherRunning = true;
        // a handler left by an earlier, stopped watcher must not be used
        loopHandler = null;
        // Looper thread: prepare must run before new Handler() so the handler binds to this
        // thread, and loop() then blocks until looper.quit().
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // Publishing loopHandler is what releases the waiting starter thread below.
                loopHandler = new Handler();
                looper = Looper.myLooper();
                Looper.loop();
            }
        }).start();

        // Starter thread, so the caller is never blocked while waiting for the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits in 100 ms steps until the looper thread has created loopHandler;
                    // checkIllegalApp schedules nothing while loopHandler is null.
                    do {
                        Thread.sleep(100);
                    } while (loopHandler == null);
                    // Delay 0 runs the first check as soon as the looper reaches it.
                    checkIllegalApp(activity, 0, illegalInstallApp, illegalRunningApp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 停止侦测非法应用
     */
    static void stopIllegalAppWatcher() {
        // Clearing the flag stops rescheduling after the current check, and quitting the looper
        // discards checks still queued.
        isIllegalAppWatcherRunning = false;
        if (looper != null) {
            LogUtil.d(TAG, "quit looper");
            looper.quit();
        }
    }

    /**
     * 查询非法应用
     */
    private static void checkIllegalApp(final Activity activity, int delay, final String[] illegalInstallApp,
                                        final String[] illegalRunningApp) {

        // Nothing is scheduled while no handler exists.
        if (loopHandler != null) {
            loopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "check illegal app once");
                    try {
                        // Installed apps are tested before running ones, so an app that is both
                        // gives the install message, exitType 0.
                        if (isInstalledIllegalApp(illegalInstallApp)) {
                            LogUtil.d(TAG, "find install illegal app");
                            alertToExit(activity, 0);
                        } else if (isRunningIllegalApp(illegalRunningApp)) {
                            alertToExit(activity, 1);
                        } else if (isIllegalAppWatcherRunning) {
                            // Only the no-finding branch posts again, so a finding ends the cycle;
                            // 10 * 1000 ms gives one check every 10 seconds.
                            checkIllegalApp(activity, 10 * 1000, illegalInstallApp, illegalRunningApp);
                        }
                    } catch (Exception e) {
                        // An exception ends the cycle as well, since nothing is posted again from
                        // here.
                        LogUtil.e(TAG, "checkIllegalApp error!", e);
                    }
                }
            }, delay);
        }

    }

    /**
     * 检测是否安装了非法应用
     *
     * @param illegalInstallApp 非法应用的包名
     * @return
     */
    private static boolean isInstalledIllegalApp(String[] illegalInstallApp) {
        try {
            if (null != illegalInstallApp) {
                for (String packageName : illegalInstallApp) {
                    // Names are checked in array order and the first installed one wins;
                    // DeviceInfo.isInstalled gives false for null or empty names.
                    if (DeviceInfo.isInstalled(packageName)) {
                        PackageManager packageManager = MobileSDK.getContext().getPackageManager();
                        try {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                            if (null != applicationInfo) {
                                // getApplicationLabel returns a CharSequence, cast here to String
                                // for the dialog text.
                                illegalAppName = (String) packageManager.getApplicationLabel(applicationInfo);
                            }
                            return true;

                        } catch (Exception e) {
                            e.printStackTrace();
                            // The app still counts as found when the label lookup fails, and
                            // illegalAppName keeps whatever value it held before.
                            return true;
                        }
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Shared by start, the looper thread, the starter thread and checkIllegalApp; volatile so the
     * starter's polling sees the looper thread's write.
     */
    private static volatile Handler loopHandler;
    /**
     * Label of the last app found, written by both detectors and read by alertToExit.
     */
    public static String illegalAppName;

    /**
     * 检测非法应用是否正在运行
     *
     * @param illegalRunningApp 非法应用的包名
     * @return
     */
    private static boolean isRunningIllegalApp(String[] illegalRunningApp) {
        try {
            List<String> appPkgNameList = new ArrayList<>();

            // Process names from running processes and running services are gathered into one
            // list.
            ActivityManager manager = (ActivityManager) MobileSDK.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);

            // get running processes
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (int i = 0; i < runningProcesses.size(); i++) {
                    String pkgName = runningProcesses.get(i).processName;
                    appPkgNameList.add(pkgName);
                }
            }
            LogUtil.d(TAG, "running process is :" + appPkgNameList);

            // get running service
            List<ActivityManager.RunningServiceInfo> runningServices =
                    manager.getRunningServices(100);
            if (runningServices != null) {
                for (int i = 0; i < runningServices.size(); i++) {
                    String pkgName = runningServices.get(i).process;
                    appPkgNameList.add(pkgName);
                }
            }
            LogUtil.d(TAG, "running package list is: " + appPkgNameList);

            if (null != illegalRunningApp) {
                for (String packageName : illegalRunningApp) {
                    // Matching is a substring search over the list's toString, so "com.a.b" also
                    // matches a process named "com.a.b:remote" or "com.a.bc".
                    if (appPkgNameList.toString().contains(packageName)) {
                        LogUtil.d(TAG, "app is running: " + packageName);
                        PackageManager packageManager = MobileSDK.getContext().getPackageManager();
                        try {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                            if (null != applicationInfo) {
                                illegalAppName = (String) packageManager.getApplicationLabel(applicationInfo);
                            }
                            return true;

                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.getMessage(), ex);
            return false;
        }
    }

    // 用户点击退出，结束整个进程
    private static void alertToExit(final Activity activity, final int exitType) {
        // Cleared first so no later check reschedules, whichever thread called this.
        isIllegalAppWatcherRunning = false;
        // Called from the looper thread, so the dialog is built and shown on the UI thread
        // instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // exitType 0 selects the install message and 1 the running message, with the app
                // label on a second line; any other value leaves the dialog without a message.
                if (exitType == 0) {
                    builder.setMessage(CommonUtil.getString("illegal_watcher", "install_illegal_app") + "\n" +
                            illegalAppName);
                } else if (exitType == 1) {
                    builder.setMessage(CommonUtil.getString("illegal_watcher", "running_illegal_app") + "\n" +
                            illegalAppName);
                }
                //设置此属性后,对话框以外的地方点击后对话框不消失
                builder.setCancelable(false);
                builder.setPositiveButton(CommonUtil.getString("illegal_watcher", "confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the activity, then ends the process with killProcess on its own
                        // pid and System.exit(0).
                        activity.finish();
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    }
                });
                builder.show();
            }
        });
    }
}
