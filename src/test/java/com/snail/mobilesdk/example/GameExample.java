/*
 * Shows the order in which a game activity sets up the SDK: initialize it, set debug logging,
 * point data collection and the action log at the mock server, install the crash catcher, then
 * send the launch and enter-game events and open the language picker. The test queues one reply
 * per expected request, builds the activity, prints the four requests as they arrive and finally
 * checks that no further request followed.
 */
package com.snail.mobilesdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.snail.mobilesdk.collect.DataCollect;
import com.snail.mobilesdk.collect.action.ActionLog;
import com.snail.mobilesdk.collect.crash.CatcherInfo;
import com.snail.mobilesdk.collect.crash.CrashLog;
import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.helper.SnailUtil;
import com.snail.mobilesdk.helper.selectlanguage.SelectResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * 示例：游戏的Activity如何调用SDK。运行：mvn -q test -Dtest=GameExample
 * 收集服务器由本机的MockWebServer扮演，打印它收到的请求和SDK的日志。
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Static because Robolectric creates GameActivity itself; the test sets this before building
     * the activity.
     */
    static String serverAddress;

    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MobileSDK.initialize(getApplication());
            SnailUtil.setDebugLogLevel();
            // Both collection URLs are set before ActionLog.init and the event calls, so the
            // events go to the mock server.
            DataCollect.init(serverAddress + "/");
            ActionLog.sUrl = serverAddress + "/actionimp.json";
            ActionLog.init(1001, "example_channel");
            CatcherInfo catcherInfo = CatcherInfo.getInstance();
            catcherInfo.setGameId("1001");
            catcherInfo.setChannelID("example_channel");
            CrashLog.initExceptionCatcher(this, catcherInfo, false);

            ActionLog.launch();
            ActionLog.enterGame();
            SnailUtil.showSelectLanguageDialog(this, new SelectResultCallback() {
                @Override
                public void dealSelectLanguage(String language) {
                    System.out.println("language picked: " + language);
                }
            });
        }
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        MockWebServer server = new MockWebServer();
        // One canned JSON reply for each of the four expected requests.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        }
        server.start();
        // The actionimp URL and the DataCollect base are both built on this address, so all
        // requests reach the same server.
        serverAddress = server.url("/crashlogs").toString();
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            // 启动和进入游戏：各一个事件表单（actionimp）和一个params请求
            for (int i = 0; i < 4; i++) {
                // Waits up to 20 seconds per request; a null here means fewer requests were sent
                // than expected.
                RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
                assertNotNull(request);
                System.out.println("server received " + request.getMethod() + " " + request.getPath()
                        + "\n    " + URLDecoder.decode(request.getBody().readUtf8(), "UTF-8"));
            }
            // The pause and idle give any late extra request time to arrive, so the count of
            // exactly four also rules out surplus requests.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }
}
