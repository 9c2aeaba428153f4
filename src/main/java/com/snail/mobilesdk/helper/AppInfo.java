/*
 * Exposes static facts about the running app: resource IDs, package name, version, lifecycle ID,
 * memory use and upgrade-install state are passed straight to CommonUtil or MobileSDK, while the
 * signing-certificate fingerprints are worked out here. getMD5FingerPrint and getSHA1FingerPrint
 * both go through getFingerPrint, which hashes the app's signatures with the named algorithm and
 * renders the digest as uppercase hex using HEX_DIGITS.
 */
package com.snail.mobilesdk.helper;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;

import java.security.MessageDigest;

/**
 * Holds only static methods and two final constants, so no state is kept between calls.
 */
public class AppInfo {

    // ***********************************************
    // Public Static Member
    // ***********************************************

    public static final String TAG = "AppInfo";

    /**
     * 根据资源名和资源类型，获取对应的资源ID
     *
     * @param resName
     * @param type
     * @return 资源ID
     */
    public static int getResId(String resName, String type) {
        return CommonUtil.getResId(resName, type);
    }

    /**
     * 获取包名
     *
     * @return 包名
     */
    public static String getAppPackage() {
        return CommonUtil.getAppPackage();
    }

    /**
     * 获取游戏版本（如"1.2.4"）
     *
     * @return 版本号
     */
    public static String getAppVersion() {
        return CommonUtil.getAppVersion();
    }

    /**
     * Get the lifeCycleId
     *
     * @return
     */
    public static String getLifeCycleId() {
        return CommonUtil.getLifeCycleId();
    }

    /**
     * 获取游戏APP的MD5指纹
     *
     * @return MD5指纹
     */
    public static String getMD5FingerPrint() {
        // Passes the algorithm name "MD5"; a successful result is 32 hex characters (16 digest
        // bytes times 2), otherwise null.
        return getFingerPrint("MD5");
    }

    /**
     * 获取游戏APP的SHA1指纹
     *
     * @return SHA1指纹
     */
    public static String getSHA1FingerPrint() {
        // Same path with "SHA1"; a successful result is 40 hex characters (20 digest bytes times
        // 2), otherwise null.
        return getFingerPrint("SHA1");
    }

    public static int getCostMemorySize() {
        return CommonUtil.getCostMemorySize();
    }

    /**
     * 获取APK的指纹
     *
     * @param algorithm
     * @return
     */
    private static String getFingerPrint(String algorithm) {
        // Any failure, such as an unknown package or an algorithm name MessageDigest rejects, is
        // caught below, logged and turned into null, so callers must handle null.
        try {
            PackageManager packageManager = MobileSDK.getContext().getPackageManager();
            // GET_SIGNATURES is the flag that fills packageInfo.signatures; without it the array
            // is left null.
            PackageInfo packageInfo = packageManager.getPackageInfo(getAppPackage(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // When signatures is null the loop is skipped and the digest of zero bytes is returned
            // instead of an error.
            if (signatures != null) {
                for (Signature signature : signatures) {
                    // Several signers are fed in array order into one digest, so the value covers
                    // all certificates together rather than any single one.
                    digest.update(signature.toByteArray());
                }
            }

            byte[] b = digest.digest();
            // Each byte becomes two hex characters, so the builder is sized at twice the digest
            // length.
            StringBuilder str = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length; i++) {
                // High nibble first; the mask and unsigned shift keep the index in 0..15 even for
                // negative bytes, e.g. byte 0xA7 (-89) yields 'A' then '7'.
                str.append(HEX_DIGITS[(b[i] & 0xF0) >>> 4]);
                str.append(HEX_DIGITS[b[i] & 0xF]);
            }

            return str.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Uppercase digits with no separators, so a fingerprint reads like "3F0A9C" rather than
     * "3f:0a:9c".
     */
    private static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * 获取游戏是否处于"升级安装"的状态
     *
     * @return 是否处于"升级安装"
     */
    public static boolean isUpgradeInstall() {
        return MobileSDK.isUpgradeInstall();
    }

}
