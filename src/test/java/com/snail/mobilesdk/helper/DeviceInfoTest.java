/*
 * Checks that DeviceInfo, AppInfo and CommonUtil report what the Robolectric shadows hold for
 * memory, build strings, installed packages, connectivity, SIM subscriber, signing certificate,
 * version and app label. Each test first sets a shadow value and then reads it back through the
 * SDK getter, after MobileSDK.initialize has run in setUp.
 */
package com.snail.mobilesdk.helper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MobileSDK.initialize(app);
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 1 GiB available and 4 GiB total must come back unchanged from the ActivityManager memory
        // info.
        memoryInfo.availMem = 1024L * 1024 * 1024;
        memoryInfo.totalMem = 4096L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        assertEquals(memoryInfo.availMem, DeviceInfo.getAvailableMemorySize());
        assertEquals(memoryInfo.totalMem, DeviceInfo.getTotalMemorySize());

        // The device name is the brand and the model joined by one space.
        ShadowBuild.setBrand("Snail");
        ShadowBuild.setModel("OBox W3D");
        assertEquals("Snail OBox W3D", DeviceInfo.getDeviceName());
        // This model makes both isObox and isMuchPhone true, and a plain model clears both.
        assertTrue(DeviceInfo.isObox());
        assertTrue(DeviceInfo.isMuchPhone());
        ShadowBuild.setModel("Pixel");
        assertFalse(DeviceInfo.isObox() || DeviceInfo.isMuchPhone());

        String id = DeviceInfo.getDeviceID();
        // The device id must be the same on repeated calls.
        assertEquals(id, DeviceInfo.getDeviceID());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, DeviceInfo.getScreenWidth());
        assertEquals("Android", DeviceInfo.getOSName());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        other.versionName = "3.0";
        shadowOf(app.getPackageManager()).installPackage(other);
        // isInstalled finds a package by name, and when a version is given it must equal
        // versionName exactly, so "3.1" does not match "3.0".
        assertTrue(DeviceInfo.isInstalled("com.other.game"));
        assertTrue(DeviceInfo.isInstalled("com.other.game", "3.0"));
        assertFalse(DeviceInfo.isInstalled("com.other.game", "3.1"));
        assertFalse(DeviceInfo.isInstalled("com.missing.game"));
    }

    @Test
    public void networkTypeAndProviderFollowTheirTables() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network gives type "1".
        assertEquals("1", DeviceInfo.getNetworkType());
        // Wi-Fi is set to disconnected, so only the connected mobile network with subtype 13
        // counts, which gives "4".
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertEquals("4", DeviceInfo.getNetworkType());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460011234567890");
        // The provider code comes from the subscriber id: the first two ids give "1" and "2", and
        // an id from outside the table gives "0".
        assertEquals("1", DeviceInfo.getProviderName());
        shadowOf(tm).setSubscriberId("460021234567890");
        assertEquals("2", DeviceInfo.getProviderName());
        shadowOf(tm).setSubscriberId("310260000000000");
        assertEquals("0", DeviceInfo.getProviderName());
    }

    @Test
    public void appFactsComeFromThePackage() throws Exception {
        // An arbitrary four-byte certificate; the expected fingerprints are its MD5 and SHA1
        // digests as uppercase hex.
        byte[] cert = {0x30, 0x3A, (byte) 0xFF, 0x01};
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(cert)};
        info.versionName = "1.2.4";

        assertEquals(hex(MessageDigest.getInstance("MD5").digest(cert)), AppInfo.getMD5FingerPrint());
        assertEquals(hex(MessageDigest.getInstance("SHA1").digest(cert)), AppInfo.getSHA1FingerPrint());
        assertEquals("com.snail.mobilesdk", AppInfo.getAppPackage());
        assertEquals("1.2.4", AppInfo.getAppVersion());
        assertNotEquals(0, AppInfo.getResId("notification", "drawable"));
        // A resource name that does not exist gives id 0.
        assertEquals(0, AppInfo.getResId("no_such_image", "drawable"));
        assertTrue(AppInfo.getLifeCycleId().matches("[0-9a-f]{32}"));

        // 游戏清单的 label 可为资源或字面字符串
        assertEquals("MobileSDK", CommonUtil.getAppName());
        ApplicationInfo appInfo = app.getApplicationInfo();
        // With the label resource cleared, getAppName has to use nonLocalizedLabel.
        appInfo.labelRes = 0;
        appInfo.nonLocalizedLabel = "Literal Game";
        assertEquals("Literal Game", CommonUtil.getAppName());
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF treats each byte as unsigned, so (byte) 0xFF prints as "FF"
            // instead of a negative int's eight digits, and 0x01 pads to "01".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
