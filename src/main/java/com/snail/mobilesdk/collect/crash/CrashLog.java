/*
 * Installs Java and native crash capture, can ask the player once for a phone number, and uploads
 * crash, upgrade and log data. initExceptionCatcher checks a flag file to decide whether to show
 * the phone dialog, then sets JavaExceptionHandler as the default handler and configures
 * GoogleBreakpad from the CatcherInfo singleton. The upload methods build a form string or JSON
 * from CommonUtil and CatcherInfo, zip files through FileUtil where needed, and pass everything to
 * HttpUtil with the caller's listener. Since CatcherInfo is read at call time, its fields should
 * be set before these methods run.
 */
package com.snail.mobilesdk.collect.crash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.snail.mobilesdk.collect.DataCollect;
import com.snail.mobilesdk.collect.GameScene;
import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.network.HttpUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.FileUtil;
import com.snailgames.googlebreakpad.GoogleBreakpad;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashLog {

    public static final String TAG = "CrashLog";
    /**
     * The flag file under SC_PATH/SC_FILE triggers the phone dialog when it holds "0".
     * initExceptionCatcher replaces the "0" with "1".
     */
    public static final String SC_PATH = "crash/";
    public static final String SC_FILE = "s_c";
    /**
     * Name of the form field that carries the JSON in sendUpdateInfo and sendJavaCrash.
     */
    private static final String UPLOAD_PARAMS = "params";

    /**
     * 初始化错误异常捕捉者
     *
     * @param activity
     * @param params                   应用程式/渠道相关信息
     * @param enableSubmitPhoneNumber  是否允许上传手机号码
     */
    public static void initExceptionCatcher(final Activity activity, final CatcherInfo params, boolean enableSubmitPhoneNumber) {
        // A missing, empty or non-"0" flag skips the dialog. "1" is written before the dialog is
        // shown, so it appears only once per "0", however the player closes it.
        if (enableSubmitPhoneNumber) {
            String value = FileUtil.readFrom(SC_PATH, SC_FILE);
            LogUtil.d(TAG, "readFromSC value is " + value);
            if (!TextUtils.isEmpty(value) && value.equals("0")) {
                FileUtil.writeTo(SC_PATH, SC_FILE, "1");
                showSubmitPhoneNumberDialog(activity);
            }
        }

        // The handlers are installed whether or not the dialog was shown, and this call does not
        // wait for the player's answer.
        setupExceptionHandler(params);
    }



    /**
     * 上报运营需要的信息
     *
     * @param url
     * @param listener
     */
    public static void sendkartunToServer(String url, HttpUtil.HttpCallbackListener listener) {
        // Values are appended without URL encoding, and StringBuilder turns a null channel or
        // gameId into the text "null". The body looks like
        // deviceType=M&networkState=N&channel=C&channelId=I&version=V&lifespan=L&gameId=G.
        StringBuilder sb = new StringBuilder();
        sb.append("deviceType=").append(CommonUtil.getDeviceName()).append("&");
        sb.append("networkState=").append(CommonUtil.getNetworkType()).append("&");
        sb.append("channel=").append(CatcherInfo.getInstance().getChannelName()).append("&");
        sb.append("channelId=").append(CatcherInfo.getInstance().getChannelID()).append("&");
        sb.append("version=").append(CommonUtil.getAppVersion()).append("&");
        sb.append("lifespan=").append(CommonUtil.getLifeCycleId()).append("&");
        sb.append("gameId=").append(CatcherInfo.getInstance().getGameId());
        LogUtil.d(TAG, "sendkartunToServer sb is " + sb.toString());
        HttpUtil.post(url, sb.toString(), listener);
    }

    /**
     * 上传日志文件
     *
     * @param address               上报数据地址
     * @param filepath              日志路径
     * @param id                    游戏编号
     * @param listener
     */
    public static void uploadLogFile(String address, String filepath, String id, HttpUtil.HttpCallbackListener listener) {
        // An empty address or path is reported to the listener with a RuntimeException, and no
        // request is made. Whether the file exists is not checked here.
        if (TextUtils.isEmpty(address)) {
            listener.onFailure("address is null", new RuntimeException("address is null"));
            return;
        }

        if (TextUtils.isEmpty(filepath)) {
            listener.onFailure("filepath is null", new RuntimeException("filepath is null"));
            return;
        }

        File crashFile = new File(filepath);

        // The game id travels under form field "id", and the second file slot is null.
        HttpUtil.postErrorWithFile(address, "id", id, crashFile, null, listener);
    }
    /**
     * 上传日志文件,打包之后的日志文件
     *
     * @param address   上报数据地址
     * @param filepath  日志路径
     * @param id        游戏编号
     * @param zipSize   压缩率
     * @param listener
     */
    public static void uploadLogFileByZip(String address, String filepath, String id, int zipSize,HttpUtil.HttpCallbackListener listener) {
        // An empty path returns without calling the listener. Exceptions from zipping or posting
        // reach the listener's onFailure.
        if (filepath.isEmpty()) {
            return;
        }
        try {
            // If zipFile returns an empty or null name, crashFile stays null and the post still
            // goes ahead with no file. A null filepath throws at isEmpty before the try, so that
            // exception reaches the caller instead of the listener.
            String outFilename = FileUtil.zipFile(filepath, zipSize);

            File crashFile = null;
            if (!TextUtils.isEmpty(outFilename)) {
                crashFile = new File(outFilename);
            }

            HttpUtil.postActionData(address, "id", id, crashFile, null, listener);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onFailure(e.getMessage(), e);
        }
    }
    /**
     * 上传日志文件,打包之后的日志文件
     *
     * @param address   上报数据地址
     * @param filepath  日志路径
     * @param id        游戏编号
     * @param zipSize   压缩率
     * @param listener
     */
    public static void syncUploadLogFileByZip(String address, String filepath, String id, int zipSize,HttpUtil.HttpCallbackListener listener) {
        // Same precondition as uploadLogFileByZip: an empty path returns silently, and a null path
        // throws before the try.
        if (filepath.isEmpty()) {
            return;
        }
        try {
            String outFilename = FileUtil.zipFile(filepath, zipSize);

            File crashFile = null;
            if (!TextUtils.isEmpty(outFilename)) {
                crashFile = new File(outFilename);
            }

            // Differs from uploadLogFileByZip only in calling HttpUtil.syncPostActionData.
            HttpUtil.syncPostActionData(address,"id", id, crashFile,null, listener);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onFailure(e.getMessage(), e);
        }
    }
    /**
     * 上传日志文件,压缩文件
     *
     * @param address   上报数据地址
     * @param filepath  日志路径
     * @param id        游戏编号
     * @param listener
     */
    public static void uploadLogFileByZip(String address, String filepath, String id, HttpUtil.HttpCallbackListener listener) {
        // Uses 500 as the zipSize value passed to FileUtil.zipFile.
        uploadLogFileByZip(address, filepath, id, 500,listener);
    }

    /////////////////////////////////内部调用private方法////////////////////////////////////

    /**
     * 显示提交玩家手机号码
     *
     * @param activity
     */
    private static void showSubmitPhoneNumberDialog(final Activity activity) {
        // The dialog is built inside runOnUiThread because initExceptionCatcher may be called off
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @SuppressWarnings("StringBufferReplaceableByString")
            @Override
            public void run() {

                final String message = CommonUtil.getString("crash_tip", "message");
                final String confirm = CommonUtil.getString("crash_tip", "confirm");
                final String cancel = CommonUtil.getString("crash_tip", "ignore");

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);

                final EditText inputField = new EditText(activity);
                inputField.setInputType(InputType.TYPE_CLASS_PHONE);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // setMargins takes pixels, so the input gets a 30-pixel left and right inset.
                lp.setMargins(30, 0, 30, 0);

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(inputField, lp);

                builder.setView(layout);

                builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable editable = inputField.getText();
                        String value = editable.toString().trim();
                        // On a non-empty number, mShowing is set to true so the dialog closes and
                        // the number is posted. On empty input it is set to false, so the dialog
                        // stays open after the button click.
                        if (!TextUtils.isEmpty(value)) {
                            ableToAutoDismissDialog(dialog, true);

                            StringBuilder sb = new StringBuilder();
                            // The typed number is sent as is, without URL encoding.
                            sb.append("phonenum=").append(value).append("&");
                            sb.append("guid=").append(CommonUtil.getDeviceID()).append("&");
                            sb.append("version=").append(CommonUtil.getAppVersion());

                            //提交玩家手机号码
                            String upPhoneNumberUrl = "https://crashlog.example/crashlog/api/customer/info";
                            // The outcome is only logged, and nothing is retried here.
                            HttpUtil.post(upPhoneNumberUrl, sb.toString(), new HttpUtil.HttpCallbackListener() {
                                @Override
                                public void onSuccess(String response) {
                                    LogUtil.d(TAG, "submit phone number success " + response);
                                }

                                @Override
                                public void onFailure(String errorMsg, Throwable ex) {
                                    LogUtil.d(TAG, "submit phone number failed");
                                }
                            });
                        } else {
                            ableToAutoDismissDialog(dialog, false);
                        }
                    }
                });
                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Setting mShowing back to true lets the dialog close even after an
                        // earlier empty confirm set it to false.
                        ableToAutoDismissDialog(dialog, true);
                    }
                });

                final Dialog customAlertDialog = builder.create();
                // A touch outside does not close the dialog, but the back key does, because it is
                // cancelable.
                customAlertDialog.setCanceledOnTouchOutside(false);
                customAlertDialog.setCancelable(true);
                customAlertDialog.show();
            }
        });
    }

    private static void setupExceptionHandler(CatcherInfo params) {

        // Catching Throwable also covers Errors raised while loading native code. The Java handler
        // is set first, so it stays installed even if the GoogleBreakpad steps fail.
        try {
            // Android虚拟机异常捕捉者
            Thread.setDefaultUncaughtExceptionHandler(new JavaExceptionHandler(params));
            // C++脚本异常捕捉者
            String logPath = CommonUtil.getDirPath("dump");
            //gameId
            GoogleBreakpad.addUploadParameter("gameId", params.getGameId());
            //ChannelId
            GoogleBreakpad.addUploadParameter("channelId", params.getChannelID());
            //lifespan
            GoogleBreakpad.addUploadParameter("lifespan", CommonUtil.getLifeCycleId());
            //版本号
            GoogleBreakpad.addUploadParameter("version", CommonUtil.getAppVersion());
            GoogleBreakpad.initGoogleBreakpad(params.getNativeErrorUrl(), logPath, params.getGameFilePath(), LogUtil.LEVEL <= 2);

        } catch (Throwable e) {
            LogUtil.d(TAG, "Error occurred when setup exception handler");
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Dialog.dismiss skips the close while the private mShowing field is false, and this method
     * uses that to keep the dialog open or let it close. The field is looked up on the superclass
     * of the dialog's runtime class, which is Dialog for the AlertDialog built above. If the
     * lookup fails, the error is only logged and the buttons close the dialog as usual.
     */
    private static void ableToAutoDismissDialog(DialogInterface dialog, boolean able) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, able);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sends type-1 JSON under "params" together with the zipped file. An empty JSON string, or any
     * exception, goes to the listener's onFailure.
     */
    public static void sendUpdateInfo(String zipFilePath, final HttpUtil.HttpCallbackListener listener) {
        try {
            String json = getCrashJson(1);
            LogUtil.d(TAG, "upgrade json is: " + json);
            if (TextUtils.isEmpty(json)) {
                listener.onFailure("upgrade json is null", new Exception("upgrade json is null"));
                return;
            }

            Log.d(TAG, "filePath is: " + zipFilePath);
            String outFilename = FileUtil.zipFile(zipFilePath, 500);
            Log.d(TAG, "zipFilePath is: " + outFilename);

            File crashFile = null;
            // A null name from zipFile throws here, and the catch below reports it as "upgrade
            // Exception".
            if (!outFilename.equals("")) {
                crashFile = new File(outFilename);
            }
            // This URL is built from baseAddress on every call, unlike CatcherInfo's URLs, which
            // are fixed when the instance is created.
            String url = DataCollect.baseAddress + "/api/comm/upgrade";
            HttpUtil.postActionData(url, UPLOAD_PARAMS, json, crashFile, null, listener);
        } catch (Exception e) {
            listener.onFailure("upgrade Exception " + e.getMessage(), e);
        }
    }

    public static void sendJavaCrash(String url, String filePath, final HttpUtil.HttpCallbackListener listener) {
        try {
            String json = getCrashJson(2);
            LogUtil.d(TAG, "java crash json is: " + json);
            if (TextUtils.isEmpty(json)) {
                listener.onFailure("java crash json is null", new Exception("system json is null"));
                return;
            }

            // The crash file is attached unzipped. The game file is zipped with 500 and attached
            // as the second file, or null if zipping returns an empty or null name.
            File crashFile = new File(filePath);

            String gameFilePath = FileUtil.zipFile(CatcherInfo.getInstance().getGameFilePath(), 500);
            File gameFile = null;
            if (!TextUtils.isEmpty(gameFilePath)) {
                gameFile = new File(gameFilePath);
            }

            HttpUtil.postErrorWithFile(url, UPLOAD_PARAMS, json, crashFile, gameFile, listener);
        } catch (Exception e) {
            listener.onFailure("system Exception " + e.getMessage(), e);
        }
    }

    // type 1: 升级信息, 2: java崩溃
    private static String getCrashJson(int type) {
        // Every type gets the common fields, and type 2 adds role, play time, memory, account, SDK
        // version, root flag, package and CPU. Any other type value gets only the common fields. A
        // JSONException is printed and the fields added so far are still returned.
        JSONObject data = new JSONObject();
        try {
            data.put("version", CommonUtil.getAppVersion());
            data.put("device", CommonUtil.getDeviceName());
            data.put("networkState", CommonUtil.getNetworkType());
            data.put("lifespan", CommonUtil.getLifeCycleId());
            data.put("gameId", CatcherInfo.getInstance().getGameId());
            data.put("channelId", CatcherInfo.getInstance().getChannelID());
            data.put("guid", CommonUtil.getDeviceID());
            data.put("osver", CommonUtil.getOSVersion());
            data.put("sceneid", GameScene.getSceneId());
            data.put("type", "android");
            if (type == 2) {
                data.put("roleName", CatcherInfo.getInstance().getRoleName());
                data.put("ptime", CatcherInfo.getInstance().getGameTime());
                // Memory is divided by 1024 twice, so 3221225472 becomes 3072. fmemory is stored
                // as a string, while totalMemory below is stored as a number.
                data.put("fmemory", String.valueOf(CommonUtil.getAvailableMemorySize() / 1024L / 1024L));
                //账号
                data.put("userAccount", CatcherInfo.getInstance().getAccount());
                //SDK版本
                data.put("sdkVersion", "2.1.14");
                //手机总内存
                data.put("totalMemory", CommonUtil.getTotalMemory() / 1024L / 1024L);
                //root信息
                data.put("isRoot", CommonUtil.isRoot() ? 1 : 0);
                //App包名
                data.put("crashPackage", CommonUtil.getAppPackage());
                //CPU信息
                data.put("arch", CommonUtil.getCpuFramework());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * Returns 1 for Wi-Fi and 0 for mobile. It returns -1 when there is no active network, for any
     * other network type, or when the lookup throws.
     */
    private static int getNetWorkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) MobileSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return -1;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 0;
            }
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "getNetWorkType " + e.getMessage(), e);
            return -1;
        }
    }
}
