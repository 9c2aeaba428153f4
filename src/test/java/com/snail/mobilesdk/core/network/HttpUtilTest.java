/*
 * Tests HttpUtil's request helpers against a local MockWebServer and records every callback in a
 * Result. Asynchronous helpers deliver their callbacks on the main looper, so Result.await pumps
 * the Robolectric main looper while it polls; syncPostActionData has already called back by the
 * time it returns, so its results are read directly. The server answers in enqueue order and
 * takeRequest hands back requests in arrival order, so within a test the enqueued responses, the
 * calls and the reqBody reads must all line up. Download tests also depend on the external storage
 * state and on when AsyncTask work runs.
 */
package com.snail.mobilesdk.core.network;

import static org.junit.Assert.*;

import android.os.Environment;
import android.os.Looper;

import com.snail.mobilesdk.core.MobileSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    /**
     * Port 1 on loopback refuses the connection, which gives a quick network failure with no
     * server involved.
     */
    private static final String DOWN = "http://127.0.0.1:1/";  // 拒绝连接
    private MockWebServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        MobileSDK.initialize(RuntimeEnvironment.getApplication());
        server = new MockWebServer();
        // Port 0 lets the system pick a free port; url() builds each address from whatever port
        // was chosen.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Upload and download files live in the cache dir, which is always writable in
        // Robolectric.
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** 回调记录：成功内容（或下载路径）、失败消息、下载进度 */
    static class Result implements HttpUtil.HttpCallbackListener, HttpUtil.HttpDownloadListener {
        /**
         * volatile because download and sync callbacks may run on worker threads while await polls
         * these fields on the test thread.
         */
        volatile String body;
        volatile String failure;
        /**
         * Records whether onFailure ran on the main looper, so tests can check that error
         * callbacks are posted the same way as success ones.
         */
        volatile boolean failedOnMain;
        /**
         * Progress values in arrival order; tests read the list only after await has returned.
         */
        final List<Integer> progress = new ArrayList<Integer>();

        public void onSuccess(String result) { body = result; }
        /**
         * onCompleted writes the same field as onSuccess, so for downloads body holds the saved
         * file path.
         */
        public void onCompleted(String filePath) { body = filePath; }
        public void onFailure(String message, Throwable t) {
            failedOnMain = Looper.myLooper() == Looper.getMainLooper();
            // String.valueOf turns a null message into "null", so failure is non-null whenever
            // onFailure ran, which is what stops await.
            failure = String.valueOf(message);
        }
        public void onProgress(int p) { progress.add(p); }

        Result await() throws InterruptedException {
            // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper so posted
            // callbacks run, and stops once body or failure is set. On timeout it still returns,
            // and the null fields then fail the test's assertion.
            for (int i = 0; i < 500 && body == null && failure == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // A last idle runs anything still queued on the main looper after the field was set,
            // so later assertions see it.
            ShadowLooper.idleMainLooper();
            return this;
        }
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private String reqBody() throws InterruptedException {
        // takeRequest blocks until the next recorded request exists, so each call consumes exactly
        // one request, in arrival order.
        return server.takeRequest().getBody().readUtf8();
    }

    private File file(String name, String text) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void getAndPostGiveBodyOrFailure() throws Exception {
        // Three responses for the three calls that follow: GET, POST, then the GET that must fail.
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(500));
        Result get = new Result();
        HttpUtil.get(url("/g"), get);
        assertEquals("hello", get.await().body);
        // Reading the GET's record here means the next reqBody returns the POST body.
        assertEquals("/g", server.takeRequest().getPath());
        Result post = new Result();
        HttpUtil.post(url("/p"), "a=1&b=", post);
        assertEquals("ok", post.await().body);
        assertEquals("a=1&b=", reqBody());
        Result bad = new Result();
        HttpUtil.get(url("/x"), bad);
        // A 500 reply must end in onFailure, not in onSuccess with an empty body.
        assertNotNull(bad.await().failure);
        // 错误状态的失败回调与成功一样在主线程
        assertTrue(bad.failedOnMain);
        // One 500 for post and one for postActionData, consumed in that order.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        Result badPost = new Result();
        HttpUtil.post(url("/x"), "a=1", badPost);
        assertTrue(badPost.await().failure != null && badPost.failedOnMain);
        Result badAction = new Result();
        HttpUtil.postActionData(url("/x"), "params", "{}", null, null, badAction);
        assertTrue(badAction.await().failure != null && badAction.failedOnMain);
        Result down = new Result();
        // A refused connection also reaches onFailure, and body stays null.
        HttpUtil.post(DOWN, "a=1", down);
        assertNotNull(down.await().failure);
        assertNull(bad.body);
        assertNull(down.body);
    }

    @Test
    public void postActionDataSendsFormOrMultipartAndDropsZip() throws Exception {
        server.enqueue(new MockResponse().setBody("a"));
        server.enqueue(new MockResponse().setBody("b"));
        Result plain = new Result();
        HttpUtil.postActionData(url("/a"), "params", "{\"k\":1}", null, null, plain);
        assertEquals("a", plain.await().body);
        // With no files the value is sent as a URL-encoded form field under the given key, so
        // braces, quotes and the colon become percent escapes.
        assertEquals("params=%7B%22k%22%3A1%7D", reqBody());
        File log = file("game.log", "log text");
        File zip = file("crash.zip", "zip text");
        Result multi = new Result();
        // Passing files switches the request to multipart: the log travels as a file part named
        // after the file, and the zip goes under the part name file1.
        HttpUtil.postActionData(url("/b"), "params", "v", log, zip, multi);
        assertEquals("b", multi.await().body);
        String body = reqBody();
        assertTrue(body, body.contains("name=\"params\"") && body.contains("filename=\"game.log\"")
                && body.contains("log text") && body.contains("name=\"file1\"; filename=\"crash.zip\""));
        // After the upload the log file is kept and the zip is deleted.
        assertTrue(log.exists());
        assertFalse(zip.exists());
    }

    @Test
    public void syncPostActionDataReturnsAfterTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("s"));
        server.enqueue(new MockResponse().setResponseCode(404));
        File zip = file("sync.zip", "zip text");
        Result ok = new Result();
        // syncPostActionData returns only after the reply has been handled, so ok.body is checked
        // without await. Here the zip is passed in the first file slot, and it is still uploaded
        // and deleted.
        HttpUtil.syncPostActionData(url("/s"), "id", "7", zip, null, ok);
        assertEquals("s", ok.body);
        assertTrue(reqBody().contains("filename=\"sync.zip\""));
        assertFalse(zip.exists());
        Result bad = new Result();
        // With no files the body is the plain form "id=7", and the 404 reply has already reached
        // onFailure when the call returns.
        HttpUtil.syncPostActionData(url("/s"), "id", "7", null, null, bad);
        assertNotNull(bad.failure);
        assertEquals("id=7", reqBody());
        Result down = new Result();
        HttpUtil.syncPostActionData(DOWN, "id", "7", null, null, down);
        assertNotNull(down.failure);
    }

    @Test
    public void postErrorAndPostErrorWithFile() throws Exception {
        server.enqueue(new MockResponse().setBody("e1"));
        server.enqueue(new MockResponse().setBody("e2"));
        Result err = new Result();
        HttpUtil.postError(url("/e"), "m=x", err);
        assertEquals("e1", err.await().body);
        assertEquals("m=x", reqBody());
        File log = file("crash.log", "crash text");
        File zip = file("game.zip", "zip text");
        Result withFile = new Result();
        HttpUtil.postErrorWithFile(url("/f"), "params", "{}", log, zip, withFile);
        assertEquals("e2", withFile.await().body);
        String body = reqBody();
        assertTrue(body, body.contains("filename=\"crash.log\"") && body.contains("name=\"file1\"; filename=\"game.zip\""));
        assertFalse(zip.exists());
        Result down = new Result();
        HttpUtil.postError(DOWN, "m=x", down);
        assertNotNull(down.await().failure);
    }

    @Test
    public void postForAdsCollectionTakes200And405AsSuccess() throws Exception {
        // Each status code gets its own request and Result; 200 and 405 must both produce the
        // fixed success text, and 500 the fixed failure text.
        int[] codes = {200, 405, 500};
        String[] seen = new String[3];
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(codes[i]));
            Result r = new Result();
            HttpUtil.postForAdsCollection(url("/ads"), "data=a|b", r);
            r.await();
            seen[i] = r.body + "/" + r.failure;
        }
        assertEquals("send successful/null", seen[0]);
        assertEquals("send successful/null", seen[1]);
        assertEquals("null/send failed", seen[2]);
        // This reads the first of the three requests; the pipe in the form value is sent
        // percent-encoded.
        assertEquals("data=a%7Cb", reqBody());
    }

    @Test
    public void downloadReportsProgressAndSavesFile() throws Exception {
        // Without a mounted state, download fails at once, as the next test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] bytes = new byte[5000];
        // Casting i to a byte cycles through every byte value, so any dropped or reordered chunk
        // changes the saved file.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        Result r = new Result();
        HttpUtil.download(url("/d.apk"), dir.getPath(), "d.apk", r);
        assertEquals(new File(dir, "d.apk").getPath(), r.await().body);
        assertArrayEquals(bytes, Files.readAllBytes(new File(r.body).toPath()));
        // At least three reports, the first below 100 and the last exactly 100, show that progress
        // is reported during the transfer and not only at the end.
        assertTrue(r.progress.toString(), r.progress.size() >= 3 && r.progress.get(0) < 100
                && r.progress.get(r.progress.size() - 1) == 100);
    }

    @Test
    public void downloadFailsWhenInterruptedUnmountedOrRefused() throws Exception {
        // Storage is still unmounted here, so the failure is already set when download returns,
        // with no await and no request sent.
        Result unmounted = new Result();
        HttpUtil.download(url("/i.apk"), dir.getPath(), "i.apk", unmounted);
        assertEquals("SD card is not mounted", unmounted.failure);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<Runnable> pending = new ArrayList<Runnable>();
        // Queues AsyncTask work instead of running it, so interrupt() reaches the first download
        // before its task starts.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                pending.add(command);
            }
        });
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[5000])));
        server.enqueue(new MockResponse().setResponseCode(404));
        Result stopped = new Result();
        HttpUtil.download(url("/i.apk"), dir.getPath(), "i.apk", stopped).interrupt();
        Result refused = new Result();
        HttpUtil.download(url("/n.apk"), dir.getPath(), "n.apk", refused);
        // Each queued task then runs on its own thread and is joined for up to ten seconds, so
        // both outcomes are final before await.
        for (Runnable task : pending) {
            Thread t = new Thread(task);
            t.start();
            t.join(10000);
        }
        assertNotNull(stopped.await().failure);
        // The interrupted download must leave no partial file.
        assertFalse(new File(dir, "i.apk").exists());
        // The 404 reply fails the second download.
        assertNotNull(refused.await().failure);
        assertNull(stopped.body);
        assertNull(refused.body);
    }
}
