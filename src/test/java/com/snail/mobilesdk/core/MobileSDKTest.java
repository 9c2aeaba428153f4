/*
 * Runs MobileSDK.initialize on the Robolectric application and checks what it sets up: the
 * first-launch flag, the lifecycle id, the translation table, battery values read from a sticky
 * broadcast, one shared OkHttp client and the memory listener. The second test changes the
 * package's install and update times between initialize calls to show when resources are copied to
 * the external files dir. Both tests call initialize several times on the same Application, and
 * each call sees what the earlier calls stored.
 */
package com.snail.mobilesdk.core;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.helper.AppInfo;
import com.snail.mobilesdk.helper.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MobileSDKTest {

    @Test
    public void initializeSetsUpTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        MobileSDK.initialize(app);
        assertTrue(CommonUtil.isFirstLaunch());
        // The lifecycle id must be exactly 32 lowercase hex characters.
        assertTrue(CommonUtil.lifeCycleId.matches("[0-9a-f]{32}"));
        assertTrue(CommonUtil.translationJson.contains("zh_CN"));

        // Level 45 out of scale 50 must become 90 percent (45 * 100 / 50), and temperature 315 is
        // read in tenths of a degree, which gives 31.5.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 45).putExtra("scale", 50).putExtra("temperature", 315);
        app.sendStickyBroadcast(battery);
        // Idling the main looper delivers the sticky broadcast to whatever receiver initialize
        // registered; without it the battery getters are read before any update arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, DeviceInfo.getBatteryLevel());
        assertEquals(31.5f, DeviceInfo.getBatteryTemp(), 0.001f);

        OkHttpClient client = MobileSDK.getOkHttpClient();
        // Repeated calls must return the same client, and the first interceptor in its chain must
        // be the logging one.
        assertSame(client, MobileSDK.getOkHttpClient());
        assertTrue(client.interceptors().get(0) instanceof com.snail.mobilesdk.core.network.NetworkLoggingInterceptor);

        MobileSDK.OnMemoryCallbacks listener = new MobileSDK.OnMemoryCallbacks() {
            @Override
            public void componentCallbacks(int level) {
            }
        };
        MobileSDK.setCallListener(listener);
        assertSame(listener, MobileSDK.getCallListener());

        // 第二次启动不再是首次启动
        MobileSDK.initialize(app);
        assertFalse(CommonUtil.isFirstLaunch());
    }

    @Test
    public void upgradeInstallCopiesListedResourcesOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Equal install and update times make this first initialize look like a fresh install, so
        // nothing is copied and isUpgradeInstall stays false.
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 1000;
        MobileSDK.initialize(app);
        File dir = app.getExternalFilesDir(null);
        File copied = new File(dir, "res_a.txt");
        assertFalse(copied.exists());
        assertFalse(AppInfo.isUpgradeInstall());

        // 同一更新时间再次启动，不拷贝
        MobileSDK.initialize(app);
        assertFalse(copied.exists());

        // Only a changed update time counts as an upgrade: this call copies res_a.txt, res_b.txt
        // and ResFileList.dat, while missing.txt is never created.
        info.lastUpdateTime = 2000;
        MobileSDK.initialize(app);
        assertTrue(AppInfo.isUpgradeInstall());
        assertEquals("resource a\n", new String(Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "res_b.txt").exists());
        assertTrue(new File(dir, "ResFileList.dat").exists());
        assertFalse(new File(dir, "missing.txt").exists());

        // 拷贝只在更新时间变化时进行
        assertTrue(copied.delete());
        MobileSDK.initialize(app);
        assertFalse(copied.exists());
    }
}
