/*
 * Tests SnailUtil.checkNewPatch, which reads a patch JSON whose files list gives a name, url and
 * md5 for each file, downloads each file into the external files dir and keeps only those whose
 * content hash matches. The downloads run as AsyncTasks; setUp starts each one on its own thread
 * and records it, so a test can wait for the submissions and then for each task to finish. The
 * dispatcher answers by path rather than by queue order, because the list fetch and the file
 * downloads arrive on different threads.
 */
package com.snail.mobilesdk.core.patch;

import static org.junit.Assert.*;

import android.os.Environment;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.helper.SnailUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PatchUpgraderTest {

    private static final String GOOD_MD5 = "015f90ad6e61302b91ce05d0aa0adcb9";  // md5("good patch")
    private MockWebServer server;
    private File resDir;
    private final List<Runnable> tasks = new ArrayList<Runnable>();

    @Before
    public void setUp() throws Exception {
        MobileSDK.initialize(RuntimeEnvironment.getApplication());
        // The downloads write to external storage, so it must be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // 下载任务（AsyncTask）各开一个线程，并记下以便等待
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // The task is recorded before its thread starts, so a test's count never lags
                // behind work that is already running.
                tasks.add(command);
                new Thread(command).start();
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void serve(final String json) {
        // Installing a dispatcher replaces the enqueue queue for the whole server, so a test uses
        // either serve or enqueue, never both.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/patch.json")) {
                    return new MockResponse().setBody(json);
                }
                // Any path other than good.dat gets "bad patch", whose hash differs from the md5
                // the bad entry claims.
                return new MockResponse().setBody(path.equals("/good.dat") ? "good patch" : "bad patch");
            }
        });
    }

    private String entry(String name, String md5) {
        // The entry's name is also its download path on this server, which is how the dispatcher
        // picks the content.
        return "{\"name\":\"" + name + "\",\"url\":\"" + server.url("/" + name) + "\",\"md5\":\"" + md5 + "\"}";
    }

    @Test
    public void checkNewPatchKeepsOnlyFilesWhoseMd5Matches() throws Exception {
        serve("{\"files\":[" + entry("good.dat", GOOD_MD5) + "," + entry("bad.dat", "0123456789abcdef0123456789abcdef") + "]}");
        SnailUtil.checkNewPatch(server.url("/patch.json").toString());
        // Waits until both download tasks have been submitted, idling the main looper on each pass
        // in case checkNewPatch posts its work there.
        for (int i = 0; i < 500 && tasks.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        for (Runnable task : tasks) {
            ((Future<?>) task).get(10, TimeUnit.SECONDS);
        }
        // A final idle runs any main-looper callbacks the finished tasks posted before the files
        // are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(2, tasks.size());
        assertEquals("good patch", new String(Files.readAllBytes(new File(resDir, "good.dat").toPath()), "UTF-8"));
        // The download whose hash did not match must not remain in resDir.
        assertFalse(new File(resDir, "bad.dat").exists());
    }

    @Test
    public void invalidJsonChangesNothing() throws Exception {
        // Listing taken before the calls, to prove afterwards that no file was added.
        String[] before = resDir.list();
        server.enqueue(new MockResponse().setBody("not json"));
        // 第二项缺少url：整个Json无效，第一项也不下载
        server.enqueue(new MockResponse().setBody("{\"files\":[" + entry("good.dat", GOOD_MD5) + ",{\"name\":\"x.dat\"}]}"));
        // The two calls take the queued bodies in order: the first gets text that is not JSON, the
        // second gets the list whose second item has no url.
        SnailUtil.checkNewPatch(server.url("/patch.json").toString());
        SnailUtil.checkNewPatch(server.url("/patch.json").toString());
        int logged = 0;
        // Waits until PatchUpgrader has logged "invalid patch json" twice, once per call; the
        // count is rebuilt from the full log on each pass.
        for (int i = 0; i < 500 && logged < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            logged = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PatchUpgrader")) {
                logged += item.msg.startsWith("invalid patch json") ? 1 : 0;
            }
        }
        assertEquals(2, logged);
        // No download task was ever submitted, and the directory listing is unchanged.
        assertTrue(tasks.isEmpty());
        assertEquals(Arrays.toString(before), Arrays.toString(resDir.list()));
    }
}
