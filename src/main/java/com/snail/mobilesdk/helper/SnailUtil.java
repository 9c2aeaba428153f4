/*
 * Static helpers for an Android SDK: browser and web-page dialogs, permission checks, screen
 * recording, installing an APK from assets, killing background processes, clipboard access, ping
 * timing, saving and downloading images, phone-number checks and a logo frame animation. Many
 * methods only forward to CommonUtil, IllegalAppWatcher, SelectLanguageUtil or PatchUpgrader. The
 * four showWebPage overloads all end in the one that builds the dialog. installApp,
 * clearBackgroundProcess and downLoadImage do their work on a new Thread and report through
 * callbacks. Most methods take their Context from MobileSDK.getContext() rather than from a
 * parameter.
 */
package com.snail.mobilesdk.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.activity.MediaProjectionActivity;
import com.snail.mobilesdk.core.encrypt.MD5Helper;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.patch.PatchUpgrader;
import com.snail.mobilesdk.core.util.AndroidVersion;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.FileUtil;
import com.snail.mobilesdk.core.util.PermissionListener;
import com.snail.mobilesdk.helper.process.ProcessUtil;
import com.snail.mobilesdk.helper.selectlanguage.SelectResultCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具类
 */
public class SnailUtil {

    /**
     * Log tag used by this class's own LogUtil calls; a few calls pass the literal "TAG" instead.
     */
    public static final String TAG = "SnailUtil";

    /**
     * 设置调试模式log级别
     */
    public static void setDebugLogLevel() {
        // Changes the shared static LogUtil.LEVEL, so it affects every LogUtil call in the
        // process, not just this class.
        LogUtil.LEVEL = 1;
    }

    /**
     * 打开浏览页面
     * @param activity 页面
     * @param url 地址
     */
    public static void openBrowser(Activity activity, String url) {
        // Implicit VIEW intent: the system picks the handler from the URI scheme. If no activity
        // can handle it, startActivity throws, and nothing here catches that.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * 检查是否有授权权限
     * @param permission 权限字符串
     * @return true-授权，false-未授权
     */
    public static boolean checkPermissionGranted(String permission) {
        // Passes straight through to CommonUtil; the permission is checked against the SDK's
        // stored context.
        return CommonUtil.checkPermissionGranted(permission);
    }

    /**
     * 请求授权权限
     * @param activity 页面
     * @param permission 权限字符串
     * @param listener 权限申请回调
     */
    public static void requestPermission(Activity activity, String permission,
                                         PermissionListener listener) {
        // The outcome arrives later through the listener, not as a return value.
        CommonUtil.requestPermission(activity, permission, listener);
    }

    /**
     * 录屏时，请求录屏所需权限
     * @param activity 页面
     * @param permission 权限字符串
     * @param listener 权限申请回调
     */
    public static void requestPermissionNew(Activity activity, String permission,
                                            PermissionListener listener) {
        // Used by recordScreen for the storage permission that screen capture needs; the outcome
        // arrives through the listener.
        CommonUtil.requestPermissionNew(activity, permission, listener);
    }

    /**
     * 录屏功能
     * @param activity 启动录屏请求所属页面
     * @param outputPath 视频输出路径
     * @param listener 录屏回调
     */
    public static void recordScreen(final Activity activity, final String outputPath,
                                    final RecordScreenListener listener) {
        // MediaProjection exists only from API 21, so older devices fail at once through the
        // listener and no permission prompt is shown.
        if (!AndroidVersion.hasLollipop()) {
            listener.onFailed("Only support Android SDK version 21 or higher.");
            return;
        }

        // The chain runs in a fixed order: storage permission first, then the capture consent from
        // MediaProjectionActivity. A denial at either step ends in listener.onFailed with its own
        // message.
        requestPermissionNew(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionListener() {
                    @Override
                    public void onGranted(String permission) {
                        // Only reached after the storage permission is granted;
                        // MediaProjectionActivity shows the system capture-consent screen and
                        // reports back through the inner listener.
                        MediaProjectionActivity.request(activity,
                                new MediaProjectionActivity.MediaProjectionListener() {
                                    @Override
                                    public void onGranted(MediaProjection mediaProjection) {
                                        // 开始录屏
                                        ScreenRecorder screenRecorder =
                                                new ScreenRecorder(mediaProjection, outputPath);
                                        // The recorder is started before onStart runs, so the
                                        // listener receives a recorder that is already recording
                                        // and can keep it to stop it later.
                                        screenRecorder.start();
                                        // 调用开始录屏监听
                                        listener.onStart(screenRecorder);
                                    }
                                    @Override
                                    public void onDenied() {
                                        // 回调录屏失败
                                        listener.onFailed("User denied to record screen.");
                                    }
                                });
                    }
                    @Override
                    public void onDenied(String permission) {
                        // The denied permission name goes into the message, so callers can see
                        // which one was refused.
                        listener.onFailed("User denied permission " + permission + " which is required");
                    }
                });
    }

    /**
     * 打开网页小窗口
     * @param activity 页面
     * @param url 打开网页的地址
     * @param gravity Gravity对齐方式，
     *                如：Gravity.CENTER、Gravity.CENTER_VERTICAL、Gravity.CENTER_HORIZONTAL
     * @param x 窗口X方向偏移
     * @param y 窗口Y方向偏移
     * @param widthPercent 窗口的宽度（占屏幕宽度的百分比）
     * @param heightPercent 窗口的高度（占屏幕高度的百分比）
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Dialog showWebPage(final Activity activity, final String url, final int gravity,
                                     final int x, final int y, final double widthPercent,
                                     final double heightPercent) {
        // The null close image and zero sizes are doubles-compatible, so this calls the
        // double-percent overload below with no close button.
        return showWebPage(activity, url, gravity, x, y, widthPercent, heightPercent,
                null, 0, 0);
    }

    /**
     * Turns screen-size fractions into pixels and hands off to the int overload. Example: a
     * 1080x1920 screen with widthPercent 0.8 and heightPercent 0.5 gives a 864x960 dialog; the
     * cast truncates fractions of a pixel.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Dialog showWebPage(final Activity activity, final String url, final int gravity,
                                     final int x, final int y, final double widthPercent,
                                     final double heightPercent,
                                     final String closeImageName, final int closeImageWidth,
                                     final int closeImageHeight) {

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        // 获取屏幕尺寸
        int screenWidth;
        int screenHeight;
        // Display.getSize needs API 13; older devices fall back to the deprecated
        // getWidth/getHeight, which give the same size.
        if (AndroidVersion.hasHoneycombMR2()) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        // 计算出实际View的大小
        final int width = (int) (screenWidth * widthPercent);
        final int height = (int) (screenHeight * heightPercent);
        // width and height are ints here, so this resolves to the int overload that builds the
        // dialog, not back to this method.
        return showWebPage(activity, url, gravity, x, y, width, height,
                closeImageName, closeImageWidth, closeImageHeight);
    }

    /**
     * 打开网页小窗口
     * @param activity 页面
     * @param url 打开网页的地址
     * @param gravity Gravity对齐方式，
     *                如：Gravity.CENTER、Gravity.CENTER_VERTICAL、Gravity.CENTER_HORIZONTAL
     * @param x 窗口X方向偏移
     * @param y 窗口Y方向偏移
     * @param width 窗口的宽度
     * @param height 窗口的高度
     */
    public static Dialog showWebPage(final Activity activity, final String url, final int gravity,
                                     final int x, final int y, final int width, final int height) {
        // Same as the full int overload with no close button: a null name skips the close
        // ImageView entirely.
        return showWebPage(activity, url, gravity, x, y, width, height,null, 0, 0);
    }

    /**
     * 打开网页小窗口
     * @param activity 页面
     * @param url 打开网页的地址
     * @param gravity Gravity对齐方式，
     *                如：Gravity.CENTER、Gravity.CENTER_VERTICAL、Gravity.CENTER_HORIZONTAL
     * @param x 窗口X方向偏移
     * @param y 窗口Y方向偏移
     * @param width 窗口的宽度
     * @param height 窗口的高度
     * @param closeImageName 关闭按钮图片名称（资源名称，不包括后缀）
     * @param closeImageWidth 关闭按钮图片的宽度
     * @param closeImageHeight 关闭按钮图片的高度
     */
    public static Dialog showWebPage(final Activity activity, final String url, final int gravity,
                                     final int x, final int y, final int width, final int height,
                                     final String closeImageName, final int closeImageWidth,
                                     final int closeImageHeight) {

        // 创建一个RelativeLayout
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        // The root layout fills the dialog window; the window's own size is set later from width
        // and height.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(relativeLayoutParams);

        // 创建一个ProgressBar
        final ProgressBar progressBar = new ProgressBar(activity);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);
        // Hidden until the WebViewClient reports onPageStarted, so nothing spins before loading
        // begins.
        progressBar.setVisibility(View.INVISIBLE);

        // 创建一个Dialog
        final WebViewDialog dialog = new WebViewDialog(activity);
        // Must come before setContentView, since window features can't be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 创建一个WebView，加载web
        final WebView webView = new WebView(activity);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is switched on for whatever page url points to.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webView.loadUrl(url);
        // The callbacks only show and hide the progress bar; the pages themselves are still loaded
        // inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.d(TAG, "load page started");
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.d(TAG, "load page finished");
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // 全屏模式
        dialog.applyCompat();

        // 将webview，progressBar布局到RelativeLayout里边
        relativeLayout.addView(webView);
        relativeLayout.addView(progressBar);

        // 指定了关闭按钮时，创建一个ImageView
        if (closeImageName != null) {
            // A zero id means no drawable with that name was found, and then no close button is
            // added even though a name was given.
            int closeImageId = CommonUtil.getResId(closeImageName, "drawable");
            if (closeImageId != 0) {
                ImageView closeImageView = new ImageView(activity);
                closeImageView.setImageResource(closeImageId);
                closeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing the dialog is the only action; the WebView is not destroyed
                        // here.
                        dialog.dismiss();
                    }
                });
                RelativeLayout.LayoutParams closeImageViewParams = new RelativeLayout.LayoutParams(
                        closeImageWidth, closeImageHeight);
                // Pins the button to the top-right corner; the 10 px margins are raw pixels, not
                // dp.
                closeImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeImageViewParams.setMargins(0, 10, 10, 0);
                closeImageView.setLayoutParams(closeImageViewParams);
                relativeLayout.addView(closeImageView);
            }
        }

        // 把上边布局的View加入到Dialog里边
        dialog.setContentView(relativeLayout);

        // 设置触摸Dialog之外区域，是否关闭Dialog
        dialog.setCanceledOnTouchOutside(true);

        // 设置窗口对齐方式、大小
        Window dialogWindow = dialog.getWindow();
        // x and y are offsets applied relative to the chosen gravity, not absolute screen
        // positions. Example: with Gravity.CENTER and x = 0, y = 0 the window is centred.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(gravity);
        lp.x = x; // 新位置X坐标
        lp.y = y; // 新位置Y坐标
        lp.width = width; // 宽度
        lp.height = height; // 高度
        dialogWindow.setAttributes(lp);

        // 显示对话框
        dialog.show();
        // The caller gets the dialog, which is already showing, so it can dismiss it in code.
        return dialog;
    }

    /**
     * 自定义的WebView布局，全屏问题
     */
    static class WebViewDialog extends Dialog {

        /**
         * Dialog whose window uses the full-screen android.R.style.Theme, so the size set in
         * showWebPage decides its bounds.
         */
        public WebViewDialog(Context context) {
            super(context, android.R.style.Theme);
            // The cast means the context passed in must be an Activity, or a ClassCastException is
            // thrown.
            setOwnerActivity((Activity) context);
        }

        public void applyCompat() {
            // Only KitKat and newer get FLAG_FULLSCREEN; the status bar stays on older versions.
            if (AndroidVersion.hasKitkat()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * 安装apk
     * @param activity 页面
     * @param apkName apk名称
     */
    public static void installApp(final Activity activity, final String apkName) {
        // File copying runs on a new thread to keep it off the caller's thread; only the toast is
        // posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AssetManager am = activity.getAssets();
                InputStream is = null;
                FileOutputStream os = null;
                File file = null;

                try {
                    // 如果SDPATH已挂载
                    if (DeviceInfo.isMountedSDCard()) {
                        is = am.open(apkName);
                        String dirPath = CommonUtil.getDirPath(Environment.DIRECTORY_DOWNLOADS);
                        String path = dirPath + "/" + apkName;
                        // Collapses a doubled separator when dirPath already ends in "/". Example:
                        // "/x/Download/" plus "/a.apk" gives "/x/Download/a.apk".
                        path = path.replace("//", "/");
                        file = new File(path);
                        if (!file.exists()) {
                            // 不存在
                            file.createNewFile();
                            os = new FileOutputStream(file);
                            byte[] b = new byte[1024];
                            int len;
                            while ((len = is.read(b)) != -1) {
                                os.write(b, 0, len);
                            }
                            os.flush();
                        } else {
                            // 已存在
                            String fileMD5 = MD5Helper.getFileMD5(file);
                            // Reading the asset stream for the hash uses it up, so the branch that
                            // copies reopens the asset before copying.
                            String sourceMD5 = MD5Helper.getInputStreamMD5(is);
                            // Matching hashes mean the file already on disk is the same APK, so
                            // the copy is skipped and that file is installed as is.
                            if (fileMD5.equals(sourceMD5)) {
                                is = null;
                            } else {
                                is = am.open(apkName);
                                // A different file with the same name is replaced by deleting it
                                // and writing the asset afresh.
                                file.delete();
                                file.createNewFile();
                                os = new FileOutputStream(file);
                                byte[] b = new byte[1024];
                                int len;
                                while ((len = is.read(b)) != -1) {
                                    os.write(b, 0, len);
                                }
                                os.flush();
                            }
                        }
                    } else {
                        // 未挂载
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MobileSDK.getContext(), "未检测到SD卡，无法安装！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The finally block still runs after this return, closing the asset stream
                        // opened earlier.
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.e("TAG", e.getMessage(), e);
                    // 拷贝中断：删掉不完整的文件，不启动安装
                    if (file != null) {
                        // Setting file to null after deleting is what stops the install intent
                        // below from being launched for a partly written file.
                        file.delete();
                        file = null;
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reached after a fresh copy, or after an unchanged file was kept. After an error
                // or a missing SD card no intent is started.
                if (file != null && file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets the package installer start as its own task from this
                    // background-started request.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    activity.startActivity(intent);
                }
            }
        }).start();
    }

    /**
     * 清除后台进程
     * 注：需要配置权限<uses-permission android:name="android.permission.KILL_BACKGROUND_PROCESSES"/>
     * @param l 回调信息
     */
    public static void clearBackgroundProcess(final ClearProcessCallbackListener l) {
        // KILL_BACKGROUND_PROCESSES must be declared in the manifest; checkCallingOrSelfPermission
        // reports whether this process holds it.
        int result = MobileSDK.getContext().checkCallingOrSelfPermission(
                Manifest.permission.KILL_BACKGROUND_PROCESSES);
        if (result != PackageManager.PERMISSION_GRANTED) {
            LogUtil.d(TAG, "not grant kill background processes permission");
            if (l != null) {
                // Error code -1 with 0 MB freed tells the listener that nothing was cleaned.
                l.onFinish(-1, 0);
            }
            return;
        }

        // 执行清理任务
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProcessUtil processUtil = new ProcessUtil();

                // 清理后台运行的进程
                long freeMemoryBefore = processUtil.getMemory();
                // Kills whatever ProcessUtil lists as running; the free memory is read before and
                // after to measure the gain.
                processUtil.killProcesses(processUtil.getRunningProcess());

                // 计算信息给回调
                final long freeMemoryAfter = processUtil.getMemory();
                // Freed bytes are measured as the rise in free memory. Example: 800,000,000 free
                // before and 900,000,000 after gives 100,000,000 bytes.
                final long cleanMemory = freeMemoryAfter - freeMemoryBefore;
                LogUtil.d(TAG, "clean memory is " + cleanMemory + " bytes");

                long totalMemory = processUtil.getTotalMemory();
                // The used percentage is only logged. Example: total 4,000 and free 1,000 gives
                // (3,000 / 4,000) * 100 = 75.
                final int percent = (int) (((float) (totalMemory - freeMemoryAfter) / (float) totalMemory) * 100);
                LogUtil.d(TAG, "memory used percent after clean is " + percent + "%");

                if (l != null) {
                    // The result is posted through MobileSDK.handler, not called on this worker
                    // thread.
                    MobileSDK.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Integer division turns bytes into whole MB. Example: 100,000,000 /
                            // 1024 / 1024 = 95. Anything under 1 MB, or a negative change, is
                            // reported as 1, so a success never reports 0.
                            int freeSize = (int) (cleanMemory / 1024 / 1024);
                            if (freeSize <= 0) {
                                freeSize = 1;
                            }
                            l.onFinish(0, freeSize);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 清理进程完成的回调
     */
    public interface ClearProcessCallbackListener {
        /**
         * 清理完成
         * @param error 0-成功，其他-错误码
         * @param freeSize 释放的内存大小(M)
         */
        void onFinish(int error, int freeSize);
    }

    /**
     * 启动非法应用监视者
     * @param activity 需要显示提示框的页面
     * @param illegalAppInstallNames 非法应用安装名单
     * @param illegalAppRunningNames 非法应用启动名单
     */
    public static void startIllegalAppWatcher(Activity activity, String[] illegalAppInstallNames,
                                              String[] illegalAppRunningNames) {
        // The watcher and its lifecycle belong to IllegalAppWatcher; this class only forwards the
        // two name lists.
        IllegalAppWatcher.startIllegalAppWatcher(activity,
                illegalAppInstallNames, illegalAppRunningNames);
    }

    /**
     * 停止非法应用监视者
     */
    public static void stopIllegalAppWatcher() {
        // Forwards to IllegalAppWatcher; it is meant to pair with startIllegalAppWatcher.
        IllegalAppWatcher.stopIllegalAppWatcher();
    }

    /**
     * 在某页显示选择语言对话框
     * @param activity 页面
     * @param callback 选择语言后，对话框回调
     */
    public static void showSelectLanguageDialog(Activity activity, SelectResultCallback callback) {
        // The true flag is the only difference from the launch variant below, which passes false.
        SelectLanguageUtil.showSelectLanguageDialog(activity, true, callback);
    }

    /**
     * 启动时在某页显示选择语言对话框
     * @param activity 页面
     * @param callback 选择语言后，对话框回调
     */
    public static void showSelectLanguageDialogAtLaunch(Activity activity, SelectResultCallback callback) {
        // Same dialog as showSelectLanguageDialog with the flag false, for the launch-time case.
        SelectLanguageUtil.showSelectLanguageDialog(activity, false, callback);
    }

    /**
     * 获取已经选择的语言
     */
    public static String getSelectedLanguage() {
        // Reads the value that setSelectedLanguage stores through CommonUtil.
        return CommonUtil.getSelectedLanguage();
    }

    /**
     * 设置已选择的语言（为空时忽略）
     * @param language 语言
     */
    public static void setSelectedLanguage(String language) {
        // Null and empty strings are ignored, so an earlier choice can't be cleared through this
        // method.
        if (!TextUtils.isEmpty(language)) {
            CommonUtil.setSelectedLanguage(language);
        }
    }

    /**
     * 往剪贴板中放入文字
     * @param text 文字
     */
    @SuppressLint("NewApi")
    public static void putPastPadString(String text){
        // Uses the content ClipboardManager; ClipData.newPlainText needs API 11, which the NewApi
        // suppression hides from lint.
        ClipboardManager clm = (ClipboardManager) MobileSDK.getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
        // A null label is allowed; only the text is stored as the primary clip.
        clm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * 获取剪贴板中文字
     * @return 剪贴板中的文字，获取失败时为null
     */
    @SuppressLint("NewApi")
    public static String pullPastPadString(){
        String clipboardContent = null;
        try {
            ClipboardManager clm = (ClipboardManager) MobileSDK.getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
            // An empty clipboard, a null clip or an item with no text throws somewhere in this
            // chain, and the catch turns that into a null result.
            clipboardContent = clm.getPrimaryClip().getItemAt(0).getText().toString();
        } catch (Exception e) {
            LogUtil.e(TAG,"method pullPastPadString occurred exception,and message is:"+e.getMessage(), e);
        }
        return clipboardContent;
    }

    /**
     * @param domainIp 要ping的域名或IP
     * @return -1表示发生异常或ping失败，否则为ping包后的ping时间（单位ms）。
     */
    public static int pingTime(String domainIp) {
        int result = -1;
        try {
            //first ping domain
            Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", domainIp});
            int status = p.waitFor();
            LogUtil.d(TAG, "pingTime status is " + status);

            // Output is only parsed on exit status 0; any other status leaves the result at -1.
            if (status == 0) {
                //status=0 纯物理连接正常情况
                InputStream is = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String content;
                while ((content = br.readLine()) != null) {
                    sb.append(content);
                }
                LogUtil.d(TAG, "pingTime content is " + sb.toString());
                int index = sb.toString().indexOf("time=");
                // "ms" is looked up after "time=", so a host name holding "ms" does not match first
                int last = sb.toString().indexOf("ms", index);
                // Skips the five characters of "time=" and stops one character before "ms" to drop
                // the space. Example: "time=23.4 ms" gives "23.4", which the int cast truncates to
                // 23.
                String time = sb.toString().substring(index + 5, last - 1);
                result = (int) Double.parseDouble(time);
                LogUtil.d(TAG, "pingTime return is " + result);

            }
        } catch (Exception e) {
            // Any failure to start ping or to parse its output is logged and leaves the result at
            // -1.
            LogUtil.e(TAG, "method pingTime occurred exception,and message is:" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * 通知android系统图库更新
     * @param photoPath 图片保存的路径
     */
    public static void scanMediaFile(String photoPath) {
        try {
            // Asks the media scanner to index one file so it shows up in the gallery; any
            // exception is printed and swallowed.
            MobileSDK.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(photoPath))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把图片保存到指定的文件夹
     * 注意：文件名含后缀，如：xxx.png
     * @param bitmap 要保存的bitmap
     * @param fileName 保存的文件名称
     * @return 返回保存本地的地址，如果不成功则为空
     */
    public static String savePhotoToDevice(Bitmap bitmap, String fileName) {
        // The empty string is the failure value, returned for a null bitmap and for any exception.
        String resultPath = "";
        try {
            if (bitmap != null) {
                // Saves under <storage root>/<package name>/Images/, where the storage root comes
                // from getSdCardPath and may be internal storage.
                File appDir = new File(getSdCardPath() + "/" + MobileSDK.getContext().getPackageName() + "/Images/");
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                File file = new File(appDir, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // Always encoded as JPEG at quality 100, whatever extension fileName has.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } finally {
                    // Closing in finally releases the file even when compress or flush throws.
                    fos.close();
                }
                // Besides the file written above, MediaStore.insertImage also records the image in
                // the media store.
                MediaStore.Images.Media.insertImage(MobileSDK.getContext().getContentResolver(), file.getAbsolutePath(), fileName, null);
                MobileSDK.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
                resultPath = file.getPath();
            }
        } catch (Exception e) {
            LogUtil.e(TAG,"method savePhotoToDevice occurred exception,and message is:"+e.getMessage(), e);
        }
        return resultPath;
    }

    /**
     * 下载照片接口
     * @param url  要下载图片的URL地址
     */
    public static void downLoadImage(final String url, final String fileName,final DownLoadImageCallbackListener listener) {
        try {
            // A null url throws here and is caught by the outer catch, which reports the failure
            // with the exception's message.
            if (!url.isEmpty()) {
                //创建文件路径和文件
                final String path = getSdCardPath() + "/Download/Images/";
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                //从服务器获取输入流
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            URLConnection con = new URL(url).openConnection();
                            // Only the connect timeout is set, to 10,000 ms.
                            con.setConnectTimeout(10 * 1000);
                            is = con.getInputStream();
                            byte[] bs = new byte[1024];
                            int len;
                            // fileName is appended straight to the folder path, so it must not
                            // start with a separator of its own.
                            os = new FileOutputStream(path + fileName);
                            // 开始读取
                            while ((len = is.read(bs)) != -1) {
                                os.write(bs, 0, len);
                            }
                            // 完毕，关闭所有链接
                            os.close();
                            is.close();
                            // Both callbacks run on this download thread, so a listener that
                            // touches views must switch threads itself.
                            listener.onDownLoadImageSuccess(path, fileName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onDownLoadImageFailure(e.getMessage());
                        } finally {
                            // 出错时也关闭连接和文件
                            FileUtil.close(os);
                            FileUtil.close(is);
                        }
                    }
                }).start();
            } else {
                LogUtil.d("TAG", "url is null");
                listener.onDownLoadImageFailure("url is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onDownLoadImageFailure(e.getMessage());
        }
    }


    /**
     * 获取SD卡根目录路径
     * @return SD卡根路径
     */
    public static String getSdCardPath() {
        // External storage counts only when its state is exactly MEDIA_MOUNTED; read-only or
        // missing media fall back to the app's internal files directory.
        boolean exist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (exist) {
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            return MobileSDK.getContext().getFilesDir().getAbsolutePath();
        }
    }

    /**
     * 判断手机格式是否正确
     * @param phoneNumber：输入的手机号
     * @return boolean值
     */
    public static boolean isMobileNumber(String phoneNumber) {
        try {
            // Accepts exactly 11 digits, the first 1 and the second 3 to 9. Example: "13812345678"
            // matches, "12812345678" and "1381234567" do not.
            String expression = "(^[1][3-9][0-9]{9}$)";
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(phoneNumber);
            return matcher.matches();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A null phoneNumber makes the matcher throw, and it is reported as not a mobile
            // number.
            return false;
        }
    }

    /**
     * 检测服务器Json补丁文件，下载，并更新资源
     *  @param url 补丁json地址
     */
    public static void checkNewPatch(String url) {
        // All patch checking, downloading and resource updating happens in PatchUpgrader.
        PatchUpgrader.checkNewPatch(url);
    }

    /**
     * 播放图片序列帧动画
     * @param imageView 需要绘制动画帧的imageView
     */
    public static void playFrameAnimation(ImageView imageView) {
        AnimationDrawable anim = new AnimationDrawable();
        // Adds 85 frames, snail_logo0 to snail_logo84; each resource must exist, because
        // getDrawable is called on whatever id getResId returns.
        for (int i = 0; i <= 84; i++) {
            int id = CommonUtil.getResId("snail_logo" + i, "drawable");
            Drawable drawable = MobileSDK.getContext().getResources().getDrawable(id);
            // 设置每一帧播放时间(毫秒为单位), 并添加图像
            anim.addFrame(drawable, 30);
        }
        anim.setOneShot(false); // 设置循环播放
        imageView.setImageDrawable(anim);
        // Starts at once; the drawable is set on the ImageView before start so the first frame is
        // shown.
        anim.start();
    }

    /**
     * downLoad成功失败的回调
     */
    public interface   DownLoadImageCallbackListener{

        /**
         * 下载成功回调
         * @param path 成功地址
         * @param fileName 文件名称
         */
         void onDownLoadImageSuccess(String path,String fileName);

        /**
         * 下载图片失败
         */
         void onDownLoadImageFailure(String errorMsg);
    }
}
