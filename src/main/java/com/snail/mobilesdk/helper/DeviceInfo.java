/*
 * Gathers device facts behind static methods: most pass straight to CommonUtil, BatteryUtil or
 * ProcessUtil, while storage space, the installed-package list, version checks and model matching
 * are worked out here. Package lookups use the PackageManager of MobileSDK.getContext(), and both
 * isInstalled overloads build on getAllApps. Failures in the storage and version queries are
 * caught and reported as 0 or false rather than thrown.
 */
package com.snail.mobilesdk.helper;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.BatteryUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.helper.process.ProcessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless apart from TAG; every method is static and reads the system afresh on each call.
 */
public class DeviceInfo {

    // ***********************************************
    // Public Static Member
    // ***********************************************
    public static final String TAG = "DeviceInfo";

    /**
     * 获取设备IP
     *
     * @return IP
     */
    public static String getIPAddress() {
        return CommonUtil.getIPAddress();
    }

    /**
     * 获取设备序列号
     *
     * @return 序列号
     */
    public static String getSerial() {
        return CommonUtil.getSerial();
    }

    /**
     * 获取设备唯一ID
     *
     * @return 设备唯一ID
     */
    public static String getDeviceID() {
        return CommonUtil.getDeviceID();
    }

    /**
     * 获取运营商名字
     *
     * @return 运营商名字
     */
    public static String getProviderName() {
        return CommonUtil.getProviderName();
    }

    /**
     * 获取可用内存大小
     *
     * @return 可用内存大小
     */
    public static long getAvailableMemorySize() {
        return CommonUtil.getAvailableMemorySize();
    }

    /**
     * 获取总内存大小
     *
     * @return 总内存大小
     */
    public static long getTotalMemorySize() {
        // Builds a new ProcessUtil on every call instead of going through CommonUtil like the
        // available-memory query.
        return new ProcessUtil().getTotalMemory();
    }

    /**
     * 获取电池温度
     *
     * @return 电池温度
     */
    public static float getBatteryTemp() {
        return BatteryUtil.getBatteryTemp();
    }

    /**
     * 获取电池电量
     *
     * @return 电池电量
     */
    public static int getBatteryLevel() {
        return BatteryUtil.getBatteryLevel();
    }

    /**
     * 获取剩余SD卡容量
     *
     * @return SD卡容量，单位：字节
     */
    public static long getRestSDCardSpace() {
        try {
            // Wraps the external storage directory in a File; getUsableSpace counts only bytes
            // this app may write, which can be less than the free bytes on the volume.
            File externalStorage = new File(Environment.getExternalStorageDirectory().getPath());
            return externalStorage.getUsableSpace();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning 0 makes a failure look the same as a full card.
            return 0;
        }
    }

    /**
     * 获取总SD卡容量
     *
     * @return SD卡容量，单位：字节
     */
    public static long getTotalSDCardSpace() {
        try {
            File externalStorage = new File(Environment.getExternalStorageDirectory().getPath());
            // Total size of the volume in bytes, whatever is used or free.
            return externalStorage.getTotalSpace();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 获取屏幕分辨率（宽）
     *
     * @return 分辨率（宽）
     */
    public static int getScreenWidth() {
        return CommonUtil.getScreenWidth();
    }


    /**
     * 获取屏幕分辨率（高）
     *
     * @return 分辨率（高）
     */
    public static int getScreenHeight() {
        return CommonUtil.getScreenHeight();
    }

    public static int getScreenDpi() {
        return CommonUtil.getScreenDpi();
    }

    /**
     * 获取所有安装的应用列表
     *
     * @return 已安装应用列表
     */
    public static List<String> getAllApps() {

        // A new list on every call, so callers may change it; it is empty rather than null when
        // the package manager returns nothing.
        List<String> appPackageList = new ArrayList<>();

        PackageManager packageManager = MobileSDK.getContext().getPackageManager();
        // Flag 0 asks for basic package info only, which is enough because only packageName is
        // read.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        if (packageInfoList != null && packageInfoList.size() > 0) {
            for (PackageInfo packageInfo : packageInfoList) {
                appPackageList.add(packageInfo.packageName);
            }
        }

        return appPackageList;
    }

    /**
     * 检测设备是否root
     *
     * @return 是否root
     */
    public static boolean isRoot() {
        return CommonUtil.isRoot();
    }

    /**
     * 获取网络类型
     *
     * @return 网络类型
     */
    public static String getNetworkType() {
        return CommonUtil.getNetworkType();
    }

    /**
     * 获取操作系统名称
     *
     * @return 操作系统名称
     */
    public static String getOSName() {
        // Fixed string, not read from the system.
        return "Android";
    }

    /**
     * 获取操作系统版本
     *
     * @return 操作系统版本
     */
    public static String getOSVersion() {
        return CommonUtil.getOSVersion();
    }

    /**
     * 获取设备显示名称
     *
     * @return 设备显示名称
     */
    public static String getDeviceName() {
        return CommonUtil.getDeviceName();
    }

    /**
     * 获取设备SD卡是否挂载成功
     *
     * @return 设备SD卡是否挂载成功
     */
    public static boolean isMountedSDCard() {
        return CommonUtil.isMountedSDCard();
    }

    /**
     * 获取网络是否连通
     *
     * @return 网络是否连通
     */
    public static boolean isNetworkAvailable() {
        return CommonUtil.isNetworkAvailable();
    }

    /**
     * 判断应用是否已安装
     *
     * @param packageName 应用包名
     * @return 是否安装
     */
    public static boolean isInstalled(String packageName) {
        // Null or empty names return false without querying the package manager.
        if (!TextUtils.isEmpty(packageName)) {
            if (getAllApps().contains(packageName)) {
                LogUtil.d(TAG, "app is installed: " + packageName);
            }
            // Exact match on the package name, so "com.example.app" is not matched by
            // "com.example".
            return getAllApps().contains(packageName);
        }
        return false;
    }

    /**
     * 判断应用是否已安装且为指定版本
     *
     * @param packageName 应用包名
     * @param version     版本名称
     * @return 是否安装且为指定版本
     */
    public static boolean isInstalled(String packageName, String version) {
        // Both arguments must be non-empty, otherwise false is returned without any lookup.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(version)) {
            if (getAllApps().contains(packageName)) {
                try {
                    // versionName is compared, not versionCode, so "1.2" and "1.2.0" count as
                    // different versions.
                    String installedVersion = MobileSDK.getContext().getPackageManager()
                            .getPackageInfo(packageName, 0).versionName;
                    LogUtil.d(TAG, "installedVersion is " + installedVersion);
                    // version is known to be non-empty here, so a null installedVersion just
                    // compares unequal and gives false.
                    if (version.equals(installedVersion)) {
                        return true;
                    }else{
                        return false;
                    }
                } catch (Exception e) {
                    // A package removed between the list check and getPackageInfo ends up here and
                    // the method returns false.
                    e.printStackTrace();
                }
            }
        }

        return false;
    }


    /**
     * True when Build.MODEL, lowercased, contains "obox" anywhere; a null or empty model gives
     * false.
     */
    public static boolean isObox() {
        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            return model.toLowerCase().contains("obox");
        }
        return false;
    }

    /**
     * Case-insensitive substring match of Build.MODEL against three markers; any one of them is
     * enough, and a null or empty model gives false.
     */
    public static boolean isMuchPhone() {
        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            model = model.toLowerCase();
            if (model.contains("much") || model.contains("w3d") || model.contains("w2m")) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * SelectLanguageUtil compares this result with Configuration.ORIENTATION_PORTRAIT to choose
     * its grid column count.
     */
    public static int getScreenOrientation() {
        return CommonUtil.getScreenOrientation();
    }

    /**
     * 获取CPU架构
     *
     * @return CPU架构
     */
    public static String getCpuFramework() {
        return CommonUtil.getCpuFramework();
    }

    /**
     * 获取cpu核心数量
     *
     * @return CPU核心数量
     */
    public static int getCpuCores() {
        return CommonUtil.getCpuCores();
    }

    /**
     * 获取应用内部存储路径
     *
     * @return 内部存储路径
     */
    public static String getAbsolutePath() {
        return CommonUtil.getAbsolutePath();
    }

    /**
     * 获取设备Mac地址
     *
     * @return Mac地址
     */
    public static String getMacAddress() {
        return CommonUtil.getMacAddress();
    }

    /**
     * 获取设备尺寸
     *
     * @return 设备尺寸
     */
    public static double getScreenSizeOfDevice() {
        return CommonUtil.getScreenSizeOfDevice();
    }

}
