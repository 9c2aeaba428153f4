/*
 * Checks that each ActionLog call sends two requests: a form post to the action URL and JSON
 * params to the matching collection endpoint. It also checks how DataCollect.init trims and
 * switches addresses. Requests are read by path since the pair may arrive in either order.
 */
package com.snail.mobilesdk.collect.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.snail.mobilesdk.collect.CollectTestBase;
import com.snail.mobilesdk.collect.DataCollect;
import com.snail.mobilesdk.collect.crash.CatcherInfo;
import com.snail.mobilesdk.core.util.CommonUtil;

import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionLogTest extends CollectTestBase {

    @Test
    public void launchAndLoginReachFormUrlAndCollectionAddress() throws Exception {
        ActionLog.init(7, "ch9");
        ActionLog.launch();
        Map<String, RecordedRequest> got = takeByPath(2);
        Map<String, String> action = form(got.get("/actionimp.json"));
        assertEquals("7", action.get("game_id"));
        assertEquals("32", action.get("act_id"));
        assertEquals(CommonUtil.getLifeCycleId(), action.get("start_id"));
        // The channel given to init must be the last field before the trailing separator.
        assertTrue(action.get("extend_data").endsWith("|ch9|"));
        JSONObject json = new JSONObject(form(got.get("/collect/api/comm/appStart")).get("params"));
        assertEquals(7, json.getInt("gameId"));
        assertEquals("ch9", json.getString("channelId"));
        assertEquals(CommonUtil.getLifeCycleId(), json.getString("lifespan"));

        // login's true and 9 reach the collection call as actResult 1 and actTime 9; passing false
        // later gives 0.
        ActionLog.login("acc", "role", 5, "1.2.3.4", true, 9);
        got = takeByPath(2);
        action = form(got.get("/actionimp.json"));
        assertEquals("2", action.get("act_id"));
        assertEquals("acc", action.get("acount"));
        assertEquals("5", action.get("server_id"));
        json = new JSONObject(form(got.get("/collect/api/comm/login")).get("params"));
        assertEquals(5, json.getInt("serverId"));
        assertEquals("1.2.3.4", json.getString("serverIp"));
        assertEquals(9, json.getInt("actTime"));
        assertEquals(1, json.getInt("actResult"));
    }

    @Test
    public void initTrimsAddressAndAbroadMovesActionUrl() {
        // Surrounding spaces and the trailing slash are stripped; empty, null or blank input
        // leaves the previous address in place.
        DataCollect.init("  http://host/path/ ");
        assertEquals("http://host/path", DataCollect.baseAddress);
        DataCollect.init("");
        DataCollect.init(null);
        DataCollect.init("   ");
        assertEquals("http://host/path", DataCollect.baseAddress);

        String url = ActionLog.sUrl;
        // The two-argument form moves ActionLog.sUrl only when the flag is true; false keeps the
        // current URL.
        DataCollect.init("http://home", false);
        assertEquals(url, ActionLog.sUrl);
        DataCollect.init("http://abroad/", true);
        assertEquals("http://abroad", DataCollect.baseAddress);
        // tearDown restores sUrl and the base address, so this switch does not leak into other
        // tests.
        assertEquals("http://us.gamesdk.example/actionimp.json", ActionLog.sUrl);
    }

    @Test
    public void failedLoadOrLoginAttachesZippedGameLog() throws Exception {
        CatcherInfo.getInstance().setGameFilePath(writeFile("game.log", "game log line"));
        ActionLog.init(7, "ch9");

        ActionLog.loadResource(true, 4);
        // A successful load sends a plain form, so parts returns null.
        assertNull(parts(takeByPath(2).get("/collect/api/comm/loadSrc")));

        // 连续两次失败上报：各带自己的压缩包，都完整到达
        ActionLog.loadResource(false, 12);
        ActionLog.login("acc", "role", 5, "1.2.3.4", false, 3);
        // Four requests: the action and collection calls for each of the two failures.
        Map<String, RecordedRequest> got = takeByPath(4);
        Map<String, String> parts = parts(got.get("/collect/api/comm/loadSrc"));
        JSONObject json = new JSONObject(parts.get("params"));
        assertEquals(12, json.getInt("actTime"));
        assertEquals(0, json.getInt("actResult"));
        assertTrue(parts.get("file.filename").matches("game\\.log-\\d+\\.zip"));
        // Zip archives start with the bytes PK, which survive because parts decodes as ISO-8859-1.
        assertTrue(parts.get("file").startsWith("PK"));

        parts = parts(got.get("/collect/api/comm/login"));
        assertEquals(0, new JSONObject(parts.get("params")).getInt("actResult"));
        assertTrue(parts.get("file.filename").matches("game\\.log-\\d+\\.zip"));
        assertTrue(parts.get("file").startsWith("PK"));
        // Only one file part, so the load failure's archive is not carried into the login upload.
        assertFalse(parts.containsKey("file1"));
    }
}
