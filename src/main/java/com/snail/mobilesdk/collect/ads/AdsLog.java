/*
 * Builds a pipe-separated record of device, app and player values and posts it as the single form
 * field "data" to one of three fixed endpoints. onStart and onStop produce the same nine-field
 * record and differ only in the endpoint they pick. event puts the event number first, reorders
 * the fields, leaves out the "Android " prefix and ends with a fixed "2". All three hand their
 * body to sendAdsLog, whose callbacks only write log lines, so a caller never learns whether a
 * send succeeded.
 */
package com.snail.mobilesdk.collect.ads;

import android.os.Build;

import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.network.HttpUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.LogPoster;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AdsLog {

    public static final String TAG = "AdsLog";
    /**
     * Endpoint choice per entry point: onStart uses RESUME, onStop uses PAUSE and event uses
     * EVENT.
     */
    private static final String RESUME = "https://ads-log.example/_resume.gif";
    private static final String PAUSE = "https://ads-log.example/_pause.gif";
    private static final String EVENT = "https://ads-log.example/_event.gif";




    /**
     * 投放广告日志，进入程式时
     *
     * @param appid 广告平台分配的编号
     * @param user  用户账号
     * @param zone  游戏编号
     */
    public static void onStart(String appid, String user, int zone) {
        //参数：appid|网卡地址|deviceId|游戏版本号|设备型号|操作系统版本|屏幕分辨率|用户账号|游戏编号
        try {

            // With a 1080 by 1920 screen the record reads appid|mac|deviceId|version|model|Android
            // <release>|1080*1920|user|zone.
            StringBuilder sb = new StringBuilder();
            sb.append(appid).append("|");
            sb.append(CommonUtil.getMacAddress()).append("|");
            sb.append(CommonUtil.getDeviceID()).append("|");
            sb.append(CommonUtil.getAppVersion()).append("|");
            sb.append(CommonUtil.getDeviceName()).append("|");
            sb.append("Android ").append(Build.VERSION.RELEASE).append("|");
            sb.append(CommonUtil.getScreenWidth()).append("*").append(CommonUtil.getScreenHeight()).append("|");
            // A null user becomes an empty string, so the record still has all nine fields. The
            // user value is the only one that is URL-encoded; the others go in exactly as
            // CommonUtil returns them.
            sb.append(URLEncoder.encode(user == null ? "" : user, "UTF-8")).append("|");
            sb.append(zone);
            // The "data=" prefix makes the whole record one form field, and the pipe separators
            // themselves are not encoded.
            String param = "data=" + sb.toString();
            sendAdsLog(RESUME, param);
        } catch (UnsupportedEncodingException e) {
            // Only the checked encoding exception is caught here, and "UTF-8" is a charset every
            // Java platform must support. Runtime exceptions from CommonUtil still propagate to
            // the caller.
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 投放广告日志，进入后台时
     *
     * @param appid 广告平台分配的编号
     * @param user  用户账号
     * @param zone  游戏编号
     */
    public static void onStop(String appid, String user, int zone) {
        // Builds the same record as onStart; only the endpoint differs, PAUSE instead of RESUME.
        try {
            //参数：appid|网卡地址|deviceId|游戏版本号|设备型号|操作系统版本|屏幕分辨率|用户账号|游戏编号
            StringBuilder sb = new StringBuilder();
            sb.append(appid).append("|");
            sb.append(CommonUtil.getMacAddress()).append("|");
            sb.append(CommonUtil.getDeviceID()).append("|");
            sb.append(CommonUtil.getAppVersion()).append("|");
            sb.append(CommonUtil.getDeviceName()).append("|");
            sb.append("Android ").append(Build.VERSION.RELEASE).append("|");
            sb.append(CommonUtil.getScreenWidth()).append("*").append(CommonUtil.getScreenHeight()).append("|");
            sb.append(URLEncoder.encode(user == null ? "" : user, "UTF-8")).append("|");
            sb.append(zone);
            String param = "data=" + sb.toString();
            sendAdsLog(PAUSE, param);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 发送广告事件参数
     *
     * @param evt   事件编号
     * @param appid 广告平台分配的编号
     * @param user  用户账号
     * @param zone  游戏编号
     */
    public static void event(String evt, String appid, String user, int zone) {
        StringBuilder sb = new StringBuilder();
        try {
            // Field order here is event, appid, mac, deviceId, version, user, zone, model, OS
            // release, resolution, "2", which is eleven fields against nine in onStart and onStop.
            sb.append(evt).append("|");//事件编号
            sb.append(appid).append("|");
            sb.append(CommonUtil.getMacAddress()).append("|");//mac地址
            sb.append(CommonUtil.getDeviceID()).append("|");//设备ID
            sb.append(CommonUtil.getAppVersion()).append("|");//游戏版本号
            sb.append(URLEncoder.encode(user == null ? "" : user, "UTF-8")).append("|");//账号名称
            sb.append(zone).append("|");//游戏编号
            sb.append(CommonUtil.getDeviceName()).append("|");//设备型号
            // The release string is added bare, without the "Android " prefix that onStart and
            // onStop add.
            sb.append(Build.VERSION.RELEASE).append("|");//操作系统版本
            sb.append(CommonUtil.getScreenWidth()).append("*").append(CommonUtil.getScreenHeight()).append("|");//屏幕分辨率
            sb.append("2");
            String param = "data=" + sb.toString();
            sendAdsLog(EVENT, param);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Writes the body to the debug log and to LogPoster, then posts it through
     * HttpUtil.postForAdsCollection. The url is captured by the callback so the outcome message
     * can name the endpoint, and neither callback passes a result back to the caller.
     */
    private static void sendAdsLog(final String url, final String param) {
        LogUtil.d(TAG, "pause param is " + param);
        LogPoster.getInstance().postLog("正在发送数据：" +param);
        HttpUtil.postForAdsCollection(url, param, new HttpUtil.HttpCallbackListener() {
            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "send log to " + url + " success");
                LogPoster.getInstance().postLog("发送数据成功！" + " 地址：" + url);
            }

            @Override
            public void onFailure(String errorMsg, Throwable ex) {
                LogUtil.d(TAG, "send log to " + url + " failed.");
                LogUtil.e(TAG, ex.getMessage(), ex);
                LogPoster.getInstance().postLog("发送数据失败！" + " 地址：" + url);
            }
        });
    }
}
