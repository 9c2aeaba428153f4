/*
 * Shared fixture for the collection tests. Before each test it starts a MockWebServer on a free
 * local port, points the collection and action URLs at it, sets logging to verbose and clears the
 * cached CatcherInfo. After each test it restores every changed static and drops the SDK's OkHttp
 * client. Subclasses read what the SDK sent with take, takeByPath, form and parts. They poll
 * asynchronous outcomes with waitFor plus logged or Result.
 */
package com.snail.mobilesdk.collect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.snail.mobilesdk.collect.action.ActionLog;
import com.snail.mobilesdk.collect.crash.CatcherInfo;
import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.network.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * 数据收集测试的公共部分：本地服务器、请求解析、等待
 */
public abstract class CollectTestBase {

    protected MockWebServer server;
    /**
     * Volatile because the server's dispatcher thread reads it while the test thread may change it
     * mid-test, for example to 500.
     */
    protected volatile int responseCode = 200;
    private String oldBase, oldUrl;
    private int oldLevel;
    private Thread.UncaughtExceptionHandler oldHandler;

    @Before
    public void setUpServer() throws Exception {
        MobileSDK.initialize(RuntimeEnvironment.getApplication());
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(responseCode).setBody("ok");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        oldBase = DataCollect.baseAddress;
        oldUrl = ActionLog.sUrl;
        oldLevel = LogUtil.LEVEL;
        // Saved because crash tests set their own default handler, and it must not leak into other
        // tests.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        LogUtil.LEVEL = Log.VERBOSE;
        DataCollect.init(server.url("/collect/").toString());
        ActionLog.sUrl = server.url("/actionimp.json").toString();
        // CatcherInfo 首次创建时固定错误地址，静态单例在测试间保留，故置空重建
        setStatic(CatcherInfo.class, "sCatcherInfo", null);
    }

    @After
    public void tearDownServer() throws Exception {
        server.shutdown();
        DataCollect.baseAddress = oldBase;
        ActionLog.sUrl = oldUrl;
        LogUtil.LEVEL = oldLevel;
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        // Cleared so a client wrapped by routeHttpsToServer, aimed at this stopped server, is not
        // reused by the next test.
        setStatic(MobileSDK.class, "okHttpClient", null);
    }

    /**
     * Works on static fields only, since the receiver is null; setAccessible lets it reach private
     * ones.
     */
    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** SDK 的共享客户端加一个拦截器，把固定的 https 外部地址转到本地服务器（保留路径） */
    protected void routeHttpsToServer() throws Exception {
        // Replacing the static field changes the client for every SDK caller. Only the encoded
        // path is kept, so an https request for /x.gif?q=1 on any host reaches the local server as
        // /x.gif.
        setStatic(MobileSDK.class, "okHttpClient", MobileSDK.getOkHttpClient().newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws java.io.IOException {
                        Request request = chain.request();
                        if (request.url().isHttps()) {
                            request = request.newBuilder().url(server.url(request.url().encodedPath())).build();
                        }
                        return chain.proceed(request);
                    }
                }).build());
    }

    protected RecordedRequest take() throws Exception {
        // Waits up to 10 seconds for the next request in arrival order, and fails the test if none
        // comes.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request arrived", request);
        return request;
    }

    /** 取 n 个请求，按路径存放 */
    protected Map<String, RecordedRequest> takeByPath(int n) throws Exception {
        // Keyed by path because requests sent together can arrive in any order; two with the same
        // path keep only the last.
        Map<String, RecordedRequest> map = new HashMap<String, RecordedRequest>();
        for (int i = 0; i < n; i++) {
            RecordedRequest request = take();
            map.put(request.getPath(), request);
        }
        return map;
    }

    /**
     * Parses a URL-encoded body. For example, a=1&b=%7C&c gives a to 1, b to | and c to an empty
     * string.
     */
    protected static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (String item : request.getBody().readUtf8().split("&")) {
            String[] kv = item.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    /** multipart 各部分：name -> 内容，文件另有 name.filename；不是 multipart 时为 null */
    protected static Map<String, String> parts(RecordedRequest request) throws Exception {
        // Decodes bytes as ISO-8859-1 so each byte becomes one char, keeping zip data byte-exact
        // for checks like startsWith("PK"). Each part's value runs from after the blank line to
        // before its trailing CRLF. The empty piece before the first boundary and the closing '--'
        // piece have no blank line and are skipped.
        String type = request.getHeader("Content-Type");
        if (type == null || !type.startsWith("multipart/")) {
            return null;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        String body = new String(request.getBody().readByteArray(), "ISO-8859-1");
        Map<String, String> map = new HashMap<String, String>();
        for (String part : body.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            // The first name=" in the part header gives the key; because filename=" comes after
            // it, a file part is keyed by its field name.
            String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            map.put(name, part.substring(split + 4, part.length() - 2));
            if (head.contains("filename=\"")) {
                map.put(name + ".filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            }
        }
        return map;
    }

    protected static String writeFile(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file.getPath();
    }

    /** 运行主线程消息，直到条件成立（最多 10 秒） */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Draining the main looper each round runs posted callbacks before the check; 500 rounds
        // with 20 ms sleeps give the time limit.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /**
     * Scans the log lines Robolectric captured for the tag and is true once any line contains the
     * text.
     */
    protected static Callable<Boolean> logged(final String tag, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                    if (item.msg.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** 记下回调结果的监听器 */
    public static class Result implements HttpUtil.HttpCallbackListener, Callable<Boolean> {
        /**
         * Also serves as a waitFor condition that turns true once either callback has fired.
         */
        public volatile String success, failure;

        @Override
        public void onSuccess(String result) {
            success = result;
        }

        @Override
        public void onFailure(String message, Throwable throwable) {
            failure = message;
        }

        @Override
        public Boolean call() {
            return success != null || failure != null;
        }
    }
}
