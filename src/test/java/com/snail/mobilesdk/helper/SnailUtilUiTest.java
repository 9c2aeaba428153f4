/*
 * Drives SnailUtil's UI and device helpers under Robolectric, with a plain activity standing in
 * for the game screen. Flows that open SDK activities are followed by taking the next intent the
 * host started and building that activity from it; answerPermission then hands a permission result
 * straight back to PermissionActivity. Work finished on background threads is waited for with
 * await, which idles the main looper while it polls. FakeProjection and ShadowInsertImage take the
 * place of the screen-recording service and MediaStore image insertion, and the heard list
 * collects callback messages so tests can check their order.
 */
package com.snail.mobilesdk.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.activity.MediaProjectionActivity;
import com.snail.mobilesdk.core.activity.PermissionActivity;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.PermissionListener;
import com.snail.mobilesdk.helper.selectlanguage.SelectResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SnailUtilUiTest {

    private Application app;
    private Activity activity;
    /**
     * Callback messages in call order, compared as a whole list at the end of each test.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MobileSDK.initialize(app);
        // Mounted storage makes getSdCardPath use the external directory, which the image and
        // install tests expect.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // 等待后台线程的结果（最多5秒），期间处理主线程消息
    private static <T> T await(Callable<T> c) throws Exception {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            T t = c.call();
            // Any non-null result ends the wait except Boolean.FALSE, so a Callable<Boolean> can
            // serve as a plain condition.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    // 游戏页面启动的下一个SDK页面
    private <T extends Activity> T next(Class<T> cls) {
        // The class name is checked before building, and the target is built from the same intent
        // so it sees the SDK's extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void answerPermission(String permission, int result) {
        PermissionActivity pa = next(PermissionActivity.class);
        // The permission activity must request exactly the one permission asked for.
        ShadowActivity.PermissionsRequest req = shadowOf(pa).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, req.requestedPermissions);
        // The result goes straight to the activity, which must finish itself afterwards.
        pa.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{result});
        assertTrue(pa.isFinishing());
        // Consuming this intent keeps it from being mistaken for something the host started when
        // the null check near the end of the test runs.
        shadowOf(pa).getNextStartedActivity(); // 系统权限框
    }

    private final PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onGranted(String permission) {
            heard.add("granted " + permission);
        }

        @Override
        public void onDenied(String permission) {
            heard.add("denied " + permission);
        }
    };

    @Test
    public void permissionActivityAsksAndListenerHears() {
        String p = Manifest.permission.READ_PHONE_STATE;
        assertFalse(SnailUtil.checkPermissionGranted(p));
        SnailUtil.requestPermission(activity, p, permissionListener);
        // The denial reaches onDenied.
        answerPermission(p, PackageManager.PERMISSION_DENIED);
        SnailUtil.requestPermissionNew(activity, p, permissionListener);
        // The permission is granted on the app before the answer, so checkPermissionGranted agrees
        // with the result being reported.
        shadowOf(app).grantPermissions(p);
        answerPermission(p, PackageManager.PERMISSION_GRANTED);
        assertTrue(SnailUtil.checkPermissionGranted(p));
        // 已授权时不再打开页面，直接回调
        SnailUtil.requestPermission(activity, p, permissionListener);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // One denial and two grants, in order; the last grant came without a page being opened.
        assertEquals(Arrays.asList("denied " + p, "granted " + p, "granted " + p), heard);
    }

    // 系统录屏服务给出的投影（主机上没有该服务）
    static class FakeProjection extends IMediaProjection.Stub {
        /**
         * Set by stop(), so the test can check that stopping the recorder also stops the
         * projection.
         */
        boolean stopped;
        public void start(IMediaProjectionCallback c) { }
        public void stop() { stopped = true; }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback c) { }
        public void unregisterCallback(IMediaProjectionCallback c) { }
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie c) { }
        public void setTaskId(int id) { }
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int id) { }
    }

    @Test
    public void recordScreenAsksStorageThenConsentThenRecords() {
        final ScreenRecorder[] recorder = new ScreenRecorder[1];
        RecordScreenListener l = new RecordScreenListener() {
            @Override
            public void onStart(ScreenRecorder r) {
                recorder[0] = r;
            }

            @Override
            public void onFailed(String msg) {
                heard.add(msg);
            }
        };
        String out = new File(app.getCacheDir(), "rec.mp4").getPath();
        // Storage permission is still missing, so the first call opens PermissionActivity, and the
        // denial reaches onFailed with a message naming that permission.
        SnailUtil.recordScreen(activity, out, l);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertTrue(heard.get(0).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SnailUtil.recordScreen(activity, out, l);
        // With storage granted, the call goes straight to MediaProjectionActivity, which asks for
        // consent with startActivityForResult.
        MediaProjectionActivity mpa = next(MediaProjectionActivity.class);
        ShadowActivity.IntentForResult consent = shadowOf(mpa).getNextStartedActivityForResult();
        // A canceled consent gives the fixed denial message and finishes the activity.
        shadowOf(mpa).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("User denied to record screen.", heard.get(1));
        assertTrue(mpa.isFinishing());

        SnailUtil.recordScreen(activity, out, l);
        mpa = next(MediaProjectionActivity.class);
        consent = shadowOf(mpa).getNextStartedActivityForResult();
        FakeProjection projection = new FakeProjection();
        Bundle extras = new Bundle();
        // The fake binder is placed under the platform's projection extra, so the projection built
        // from the OK result is the fake.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection);
        shadowOf(mpa).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        assertNotNull(recorder[0]);
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        // Recording adds one virtual display next to the default display, and stop() removes it
        // again.
        assertEquals(2, dm.getDisplays().length);
        recorder[0].stop();
        assertEquals(1, dm.getDisplays().length);
        assertTrue(projection.stopped);
        // Still two entries: the successful run added no failure.
        assertEquals(2, heard.size());
    }

    @Test
    public void showWebPageSizedWithCloseImage() {
        // 0.5 and 0.25 are fractions of the screen width and height, 5 and 6 are the window
        // offsets, and the named image with 40 by 30 is the close button.
        Dialog d = SnailUtil.showWebPage(activity, "http://127.0.0.1/news", Gravity.TOP, 5, 6,
                0.5, 0.25, "snail_logo0", 40, 30);
        assertTrue(d.isShowing());
        WindowManager.LayoutParams lp = d.getWindow().getAttributes();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(Arrays.asList(size.x / 2, size.y / 4, 5, 6, Gravity.TOP),
                Arrays.asList(lp.width, lp.height, lp.x, lp.y, lp.gravity));
        // The root layout holds the WebView at index 0 and the close image at index 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/news", shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        ImageView close = (ImageView) root.getChildAt(2);
        assertEquals(40, close.getLayoutParams().width);
        // Clicking the close image dismisses the dialog.
        close.performClick();
        assertFalse(d.isShowing());

        // Without an image, the sizes 100 and 200 are absolute pixels and the root holds just two
        // views, with no close button.
        d = SnailUtil.showWebPage(activity, "http://127.0.0.1/a", Gravity.CENTER, 0, 0, 100, 200);
        root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, root.getChildCount());
        assertEquals(200, d.getWindow().getAttributes().height);
    }

    @Test
    public void openBrowserStartsView() {
        SnailUtil.openBrowser(activity, "http://127.0.0.1/home");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://127.0.0.1/home", i.getDataString());
    }

    private File installAndWait() throws Exception {
        // installApp copies the asset and then starts the install intent, possibly later, so the
        // intent is polled for.
        SnailUtil.installApp(activity, "game.apk");
        Intent i = await(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertEquals("application/vnd.android.package-archive", i.getType());
        return new File(i.getData().getPath());
    }

    @Test
    public void installAppCopiesAssetOnlyWhenChanged() throws Exception {
        File apk = installAndWait();
        byte[] asset = new Buffer().readFrom(app.getAssets().open("game.apk")).readByteArray();
        assertArrayEquals(asset, read(apk));
        // An unusual timestamp makes an unnecessary copy detectable.
        assertTrue(apk.setLastModified(1000000));
        installAndWait();
        assertEquals(1000000, apk.lastModified()); // MD5相同，未复制
        // Different content gives a different MD5, so the next install copies the asset again.
        write(apk, "old");
        installAndWait();
        assertArrayEquals(asset, read(apk));
    }

    private static byte[] read(File f) throws Exception {
        return new Buffer().readFrom(new java.io.FileInputStream(f)).readByteArray();
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes());
        out.close();
    }

    private int[] clear() throws Exception {
        // The holder is filled by the callback, possibly from another thread; await polls it until
        // it is set.
        final int[][] result = new int[1][];
        SnailUtil.clearBackgroundProcess(new SnailUtil.ClearProcessCallbackListener() {
            @Override
            public void onFinish(int error, int freeSize) {
                result[0] = new int[]{error, freeSize};
            }
        });
        return await(new Callable<int[]>() {
            public int[] call() {
                return result[0];
            }
        });
    }

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        return new ActivityManager.RunningAppProcessInfo(name, 1, new String[]{name});
    }

    @Test
    public void clearBackgroundProcessNeedsPermission() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process("com.other.game"), process(app.getPackageName())));
        // Without KILL_BACKGROUND_PROCESSES the result is error -1 with nothing freed, and no
        // package was killed.
        assertArrayEquals(new int[]{-1, 0}, clear());
        assertNull(shadowOf(am).getBackgroundPackage());
        shadowOf(app).grantPermissions(Manifest.permission.KILL_BACKGROUND_PROCESSES);
        // With the permission: error 0 and one process ended.
        assertArrayEquals(new int[]{0, 1}, clear());
        // 只结束其他应用的进程
        assertEquals("com.other.game", shadowOf(am).getBackgroundPackage());
    }

    private AlertDialog watch(String[] installed, String[] running) throws Exception {
        SnailUtil.startIllegalAppWatcher(activity, installed, running);
        // The watcher is always stopped, so it does not keep running into the next watch call or
        // test.
        try {
            return await(new Callable<AlertDialog>() {
                public AlertDialog call() {
                    return ShadowAlertDialog.getLatestAlertDialog();
                }
            });
        } finally {
            SnailUtil.stopIllegalAppWatcher();
        }
    }

    @Test
    public void illegalAppWatcherShowsExitDialogWithLabel() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.cheat.tool";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Cheat Tool";
        shadowOf(app.getPackageManager()).installPackage(pi);
        // A listed package that is not installed is skipped; the message is the prefix string, a
        // newline and the installed app's label.
        AlertDialog d = watch(new String[]{"com.not.there", "com.cheat.tool"}, null);
        assertEquals(CommonUtil.getString("illegal_watcher", "install_illegal_app") + "\nCheat Tool",
                shadowOf(d).getMessage().toString());
        assertEquals("Exit", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The exit dialog can only be closed with its button.
        assertFalse(shadowOf(d).isCancelable());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A process named after the package plus a ":remote" suffix still counts as that package
        // running.
        shadowOf(am).setProcesses(Arrays.asList(process("com.cheat.tool:remote")));
        // Clearing the shadow's record makes getLatestAlertDialog return only the dialog from the
        // next watch.
        ShadowAlertDialog.reset();
        d = watch(null, new String[]{"com.cheat.tool"});
        assertTrue(shadowOf(d).getMessage().toString().startsWith(
                CommonUtil.getString("illegal_watcher", "running_illegal_app")));
    }

    @Test
    public void languagePickSavedBeforeCallbackAndChangesStrings() {
        // 未选择语言：内置表（系统语言英文）
        assertEquals("An illegal app is installed. Please uninstall it to play:",
                CommonUtil.getString("illegal_watcher", "install_illegal_app"));
        SnailUtil.showSelectLanguageDialogAtLaunch(activity, new SelectResultCallback() {
            @Override
            public void dealSelectLanguage(String language) {
                heard.add(language + " " + SnailUtil.getSelectedLanguage());
            }
        });
        Dialog grid = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(grid).isCancelable());
        LinearLayout parent = (LinearLayout) ((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Select Language", ((TextView) parent.getChildAt(0)).getText().toString());
        GridView gv = (GridView) parent.getChildAt(1);
        // The grid offers three languages, with simplified Chinese at position 1.
        assertEquals(3, gv.getAdapter().getCount());
        assertEquals("简体中文", ((TextView) gv.getAdapter().getView(1, null, gv)).getText().toString());
        gv.performItemClick(null, 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定将游戏语言切换为简体中文吗？", shadowOf(confirm).getMessage().toString());
        // Declining the confirmation leaves the grid open for another choice.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(grid.isShowing());
        gv.performItemClick(null, 1, 1);
        // Accepting closes the grid once the main looper runs, and fires the callback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(grid.isShowing());
        // The callback already sees the new choice stored, so the language is saved before the
        // callback runs.
        assertEquals(Arrays.asList("zh_CN zh_CN"), heard);
        // 选择后：translation.json 中该语言的文字
        assertEquals("设备上安装了禁止使用的应用，请卸载后再进入游戏：",
                CommonUtil.getString("illegal_watcher", "install_illegal_app"));
        // An empty value leaves the stored language as it was.
        SnailUtil.setSelectedLanguage("");
        assertEquals("zh_CN", SnailUtil.getSelectedLanguage());
        // "en" switches the strings back to English.
        SnailUtil.setSelectedLanguage("en");
        assertEquals("Exit", CommonUtil.getString("illegal_watcher", "confirm"));
    }

    @Test
    public void clipboardPutThenPull() {
        // An empty clipboard gives null.
        assertNull(SnailUtil.pullPastPadString());
        SnailUtil.putPastPadString("gift code 42");
        assertEquals("gift code 42", SnailUtil.pullPastPadString());
    }

    @Test
    public void pingFailsWithoutPingProgram() {
        // -1 is the result when no ping can be run.
        assertEquals(-1, SnailUtil.pingTime("127.0.0.1"));
    }

    // 主机上 MediaStore 无法解码图片（ImageDecoder 无本地实现），图库登记由此替代
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowInsertImage {
        @Implementation
        protected static String insertImage(ContentResolver cr, String path, String name, String desc) {
            // A fixed content URI lets insertImage report success without decoding the file.
            return "content://media/external/images/media/1";
        }
    }

    @Test
    @Config(shadows = ShadowInsertImage.class)
    public void imagesSavedAndDownloaded() throws Exception {
        String path = SnailUtil.savePhotoToDevice(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "shot.jpg");
        // Photos are saved under the sd card path, then the package name, then Images.
        assertEquals(SnailUtil.getSdCardPath() + "/" + app.getPackageName() + "/Images/shot.jpg", path);
        assertTrue(new File(path).length() > 0);
        SnailUtil.scanMediaFile(path);
        // scanMediaFile sends a media scanner broadcast; the last broadcast sent is checked.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("png-bytes"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // The download is saved under Download/Images on the sd card path, and the success
            // callback gets the directory and the file name, which joined give the full path.
            SnailUtil.downLoadImage(server.url("/img.png").toString(), "img.png",
                    new SnailUtil.DownLoadImageCallbackListener() {
                        @Override
                        public void onDownLoadImageSuccess(String dir, String fileName) {
                            heard.add(dir + fileName);
                        }

                        @Override
                        public void onDownLoadImageFailure(String errorMsg) {
                            heard.add("failed " + errorMsg);
                        }
                    });
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return !heard.isEmpty();
                }
            });
        } finally {
            server.shutdown();
        }
        File img = new File(SnailUtil.getSdCardPath() + "/Download/Images/img.png");
        assertEquals(Arrays.asList(img.getPath()), heard);
        assertArrayEquals("png-bytes".getBytes(), read(img));
    }

    @Test
    public void checks() {
        assertTrue(SnailUtil.isMobileNumber("13812345678"));
        assertTrue(SnailUtil.isMobileNumber("19900000000"));
        // Rejected: a wrong second digit, ten digits, twelve digits, a letter, and null.
        for (String bad : new String[]{"12812345678", "1381234567", "138123456789", "1381234567a", null}) {
            assertFalse(bad, SnailUtil.isMobileNumber(bad));
        }
        assertEquals(Environment.getExternalStorageDirectory().getPath(), SnailUtil.getSdCardPath());
        // With storage removed, getSdCardPath falls back to the internal files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getFilesDir().getAbsolutePath(), SnailUtil.getSdCardPath());
        int level = LogUtil.LEVEL;
        SnailUtil.setDebugLogLevel();
        assertEquals(1, LogUtil.LEVEL);
        // LEVEL is static and shared by all tests, so it is restored afterwards.
        LogUtil.LEVEL = level;
    }

    @Test
    public void frameAnimationPlays85Frames() {
        ImageView iv = new ImageView(activity);
        SnailUtil.playFrameAnimation(iv);
        AnimationDrawable anim = (AnimationDrawable) iv.getDrawable();
        // 85 frames of 30 ms each (index 84 is the last), looping, and already running after the
        // call.
        assertEquals(85, anim.getNumberOfFrames());
        assertEquals(30, anim.getDuration(84));
        assertFalse(anim.isOneShot());
        assertTrue(anim.isRunning());
    }
}
