/*
 * Exercises CrashLog's crash catcher and upload helpers against the local server. Crash tests
 * install a recording handler as the prior default, crash a fresh thread and read the multipart
 * upload. They then wait for the crash to reach that handler before ending the crashing thread's
 * wait. The s_c flag file in the crash directory decides whether a phone-number prompt appears on
 * init. The remaining tests cover the log, zip and report uploads and their callbacks.
 */
package com.snail.mobilesdk.collect.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.snail.mobilesdk.collect.CollectTestBase;
import com.snail.mobilesdk.collect.DataCollect;
import com.snail.mobilesdk.collect.GameScene;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.FileUtil;
import com.snailgames.googlebreakpad.GoogleBreakpad;

import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest extends CollectTestBase {

    /** 游戏先前的默认处理者，记下收到的崩溃 */
    static class Previous implements Thread.UncaughtExceptionHandler, Callable<Boolean> {
        volatile Throwable last;

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            last = ex;
        }

        @Override
        public Boolean call() {
            return last != null;
        }
    }

    /**
     * A created, started and resumed activity passed to initExceptionCatcher; in the s_c=0 test
     * the phone prompt dialog appears over it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Previous previous = new Previous();

    /** 游戏自己的线程抛出未捕获的异常 */
    private static Thread crash(final String message) {
        // Throwing from run leaves the exception uncaught on this thread, so it reaches the
        // default uncaught-exception handler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException(message);
            }
        });
        thread.start();
        return thread;
    }

    /** 等上传回调交给先前的处理者，再打断 30 秒的等待 */
    private void endHold(Thread game) throws Exception {
        // join bounds the wait to 5 seconds, and the assertion fails if the crashing thread is
        // still stuck.
        waitFor(previous);
        game.interrupt();
        game.join(5000);
        assertFalse(game.isAlive());
    }

    @Test
    public void uncaughtExceptionIsUploadedOncePerLifeCycle() throws Exception {
        CatcherInfo info = CatcherInfo.getInstance();
        info.setGameId("g1");
        info.setChannelID("c1");
        info.setRoleName("r1");
        info.setAccount("u1");
        info.addCatcherParam("k", "v");
        info.setGameFilePath(writeFile("game.log", "game log line"));
        GameScene.setSceneId("s1");
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // Passing true is what isDebug reports below; with no s_c flag written, no prompt dialog
        // appears.
        CrashLog.initExceptionCatcher(activity, info, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Native crash settings come from the same sources: the collection base address, the SDK
        // dump directory and the CatcherInfo values, including the custom param k and the scene
        // id.
        assertEquals(DataCollect.baseAddress + "/api/comm/cpp", GoogleBreakpad.getUploadUrl());
        assertEquals(CommonUtil.getDirPath("dump"), GoogleBreakpad.getDumpPath());
        assertTrue(GoogleBreakpad.isDebug());
        Map<String, String> native_ = GoogleBreakpad.getUploadParameters();
        // Joining the seven values into one string compares them in a single assertion.
        assertEquals("g1 c1 r1 u1 v s1 " + CommonUtil.getLifeCycleId(), native_.get("gameId") + " " + native_.get("channelId") + " "
                + native_.get("roleName") + " " + native_.get("userAccount") + " " + native_.get("k") + " "
                + native_.get("sceneid") + " " + native_.get("lifespan"));

        Thread game = crash("boom");
        // The Java crash arrives as a multipart post, with the stack trace in file and the zipped
        // game log in file1.
        RecordedRequest request = take();
        assertEquals("/collect/api/comm/sys", request.getPath());
        Map<String, String> parts = parts(request);
        JSONObject json = new JSONObject(parts.get("params"));
        assertEquals("g1 c1 r1 u1 s1 " + CommonUtil.getLifeCycleId(), json.getString("gameId") + " " + json.getString("channelId")
                + " " + json.getString("roleName") + " " + json.getString("userAccount") + " " + json.getString("sceneid")
                + " " + json.getString("lifespan"));
        assertTrue(parts.get("file").contains("java.lang.RuntimeException: boom"));
        assertTrue(parts.get("file1.filename").matches("game\\.log-\\d+\\.zip"));
        endHold(game);
        assertEquals("boom", previous.last.getMessage());
        // After the upload the s_c flag reads 0; the next test shows that an existing 1 is kept.
        assertEquals("0", FileUtil.readFrom("crash/", "s_c"));

        // 同一生命周期的第二次崩溃不再上传，直接交给先前的处理者
        crash("again").join(5000);
        assertEquals("again", previous.last.getMessage());
        // getRequestCount counts every request since the server started, so 1 proves there was no
        // second upload.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void scFlagKeptAfterCrashUploadAndPromptOnlyForZero() throws Exception {
        // Pre-set to 1, so init shows no prompt and the crash upload must not reset it to 0.
        FileUtil.writeTo("crash/", "s_c", "1");
        Thread.setDefaultUncaughtExceptionHandler(previous);
        CrashLog.initExceptionCatcher(activity, CatcherInfo.getInstance(), true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Thread game = crash("boom");
        assertEquals("/collect/api/comm/sys", take().getPath());
        endHold(game);
        assertEquals("1", FileUtil.readFrom("crash/", "s_c"));
    }

    /**
     * Depth-first search for the first EditText in the dialog's view tree; returns null if there
     * is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void phonePromptStaysOpenOnEmptyEntryAndPostsNumber() throws Exception {
        // The phone number goes to a fixed https address, redirected here to the local server.
        routeHttpsToServer();
        FileUtil.writeTo("crash/", "s_c", "0");
        CrashLog.initExceptionCatcher(activity, CatcherInfo.getInstance(), true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Flag 0 makes init show the prompt and set the flag to 1 at once, so the prompt is shown
        // only once.
        assertEquals("1", FileUtil.readFrom("crash/", "s_c"));

        View decor = dialog.getWindow().getDecorView();
        // With the field empty, the positive button must not dismiss the dialog: the decor view
        // stays attached.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(decor.isAttachedToWindow());

        // Leading and trailing spaces are trimmed before sending, as the phonenum check shows.
        findEditText(decor).setText(" 13800000000 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(decor.isAttachedToWindow());
        RecordedRequest request = take();
        assertEquals("/crashlog/api/customer/info", request.getPath());
        Map<String, String> form = form(request);
        assertEquals("13800000000", form.get("phonenum"));
        assertEquals(CommonUtil.getDeviceID(), form.get("guid"));
        // Exactly one request means the empty first click sent nothing.
        assertEquals(1, server.getRequestCount());
        waitFor(logged("CrashLog", "submit phone number success ok"));
    }

    @Test
    public void logAndReportUploadsReachServerWithTheirFiles() throws Exception {
        CatcherInfo info = CatcherInfo.getInstance();
        info.setGameId("g1");
        info.setChannelID("c1");
        info.setChannelName("chn");
        String log = writeFile("up.log", "log text");

        Result result = new Result();
        // These helpers are asynchronous: a request is read, then waitFor blocks until Result sees
        // the callback, which carries the server body "ok".
        CrashLog.sendkartunToServer(server.url("/kartun").toString(), result);
        Map<String, String> form = form(take());
        assertEquals("g1 c1 chn " + CommonUtil.getLifeCycleId(),
                form.get("gameId") + " " + form.get("channelId") + " " + form.get("channel") + " " + form.get("lifespan"));
        waitFor(result);
        assertEquals("ok", result.success);

        result = new Result();
        CrashLog.uploadLogFile(server.url("/log").toString(), log, "g1", result);
        Map<String, String> parts = parts(take());
        assertEquals("g1 up.log log text", parts.get("id") + " " + parts.get("file.filename") + " " + parts.get("file"));
        waitFor(result);
        assertEquals("ok", result.success);

        result = new Result();
        CrashLog.uploadLogFileByZip(server.url("/zip").toString(), log, "g1", result);
        parts = parts(take());
        // The zip variant names the archive after the file plus a dash, digits and .zip, and its
        // content starts with PK.
        assertTrue((parts.get("id") + " " + parts.get("file.filename")).matches("g1 up\\.log-\\d+\\.zip"));
        assertTrue(parts.get("file").startsWith("PK"));
        waitFor(result);
        assertEquals("ok", result.success);

        // 同步上传：返回时回调已到
        result = new Result();
        CrashLog.syncUploadLogFileByZip(server.url("/sync").toString(), log, "g1", 500, result);
        assertEquals("ok", result.success);
        assertTrue(parts(take()).get("file.filename").matches("up\\.log-\\d+\\.zip"));

        result = new Result();
        // sendUpdateInfo takes its address from DataCollect and gameId from CatcherInfo, and
        // leaves out roleName.
        CrashLog.sendUpdateInfo(log, result);
        RecordedRequest request = take();
        assertEquals("/collect/api/comm/upgrade", request.getPath());
        parts = parts(request);
        JSONObject json = new JSONObject(parts.get("params"));
        assertEquals("g1 android", json.getString("gameId") + " " + json.getString("type"));
        assertFalse(json.has("roleName"));
        assertTrue(parts.get("file.filename").matches("up\\.log-\\d+\\.zip"));
        waitFor(result);
        assertEquals("ok", result.success);
    }

    @Test
    public void uploadLogFileRefusesEmptyAddressOrPath() throws Exception {
        String log = writeFile("up.log", "log text");
        Result result = new Result();
        // Argument checks fail through the callback before any request is made, so the failure is
        // readable without waitFor.
        CrashLog.uploadLogFile("", log, "g1", result);
        assertEquals("address is null", result.failure);
        result = new Result();
        CrashLog.uploadLogFile(server.url("/log").toString(), null, "g1", result);
        assertEquals("filepath is null", result.failure);
        // Zero requests confirms neither refused call reached the server.
        assertEquals(0, server.getRequestCount());
    }
}
