/*
 * Sends start, event and stop beacons, which go to a fixed https host, through the local server.
 * Checks the pipe-separated data field and the success and failure log lines.
 */
package com.snail.mobilesdk.collect.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.snail.mobilesdk.collect.CollectTestBase;
import com.snail.mobilesdk.core.util.CommonUtil;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsLogTest extends CollectTestBase {

    /** 固定的 https 地址经 SDK 的客户端转到本地服务器，读出 data 字段 */
    @Test
    public void beaconsPostDataFieldsInOrderAndLogOutcome() throws Exception {
        routeHttpsToServer();
        String id = CommonUtil.getDeviceID();
        String version = String.valueOf(CommonUtil.getAppVersion());
        String model = CommonUtil.getDeviceName();
        String screen = CommonUtil.getScreenWidth() + "*" + CommonUtil.getScreenHeight();

        AdsLog.onStart("a1", "b|ob", 3);
        RecordedRequest request = take();
        assertEquals("/_resume.gif", request.getPath());
        // The -1 limit keeps empty fields, so the empty second field is checked. The '|' in b|ob
        // arrives as %7C and does not split the data.
        assertArrayEquals(new String[]{"a1", "", id, version, model, "Android " + Build.VERSION.RELEASE, screen, "b%7Cob", "3"},
                form(request).get("data").split("\\|", -1));
        waitFor(logged("LogPoster", "发送数据成功！ 地址：https://ads-log.example/_resume.gif"));

        AdsLog.event("e5", "a1", "bob", 3);
        request = take();
        assertEquals("/_event.gif", request.getPath());
        assertArrayEquals(new String[]{"e5", "a1", "", id, version, "bob", "3", model, Build.VERSION.RELEASE, screen, "2"},
                form(request).get("data").split("\\|", -1));

        // From here the server answers 500, so the stop beacon takes the failure path and logs
        // under the AdsLog tag.
        responseCode = 500;
        AdsLog.onStop("a1", "bob", 3);
        request = take();
        assertEquals("/_pause.gif", request.getPath());
        // Only the start is compared: a1, an empty field, then the device id. The 4 covers a1 and
        // the two separators.
        assertEquals("a1||" + id, form(request).get("data").substring(0, 4 + id.length()));
        waitFor(logged("AdsLog", "send log to https://ads-log.example/_pause.gif failed."));
    }
}
