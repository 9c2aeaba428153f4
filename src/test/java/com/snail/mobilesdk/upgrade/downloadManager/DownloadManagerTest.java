/*
 * Robolectric tests drive DownloadManager end to end against a local MockWebServer. Each test
 * queues HTTP responses and starts downloads, then runs the services that Robolectric only
 * records. It then polls the shadow NotificationManager until a notification with the expected tap
 * action appears. The shared listener fills progress, shown, completed and files, and the
 * assertions read these lists only after waitNotification has returned.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.util.ShareUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final String OPEN = "com.snail.mobilesdk.DOWNLOAD_OPEN";
    /**
     * Fixed seeds make the payloads the same on every run, so downloaded files can be compared
     * byte for byte. Both sizes exceed one 8192-byte throttle chunk, so each body arrives in
     * several pieces.
     */
    private static final byte[] A = bytes(40000, 1);
    private static final byte[] B = bytes(30000, 2);

    private Application app;
    private MockWebServer server;
    private ShadowNotificationManager nm;
    /**
     * Every percentage passed to onProgress, in call order; the first test expects the last one to
     * be 100.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
    // progress of the ongoing notification seen while downloading
    private final List<Integer> shown = new CopyOnWriteArrayList<Integer>();
    /**
     * Ids in the order onCompleted was called, plus the file path reported for each; a second
     * completion of one download would show up as a repeated id.
     */
    private final List<Long> completed = new CopyOnWriteArrayList<Long>();
    private final Map<Long, String> files = new ConcurrentHashMap<Long, String>();

    private final DownloadManager.HttpDownloadListener listener = new DownloadManager.HttpDownloadListener() {
        @Override
        public void onProgress(int p, int reserved) {
            progress.add(p);
            // Samples the notification state at the moment of each progress callback, keeping only
            // ongoing notifications.
            for (Notification n : nm.getAllNotifications()) {
                if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                    shown.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }

        @Override
        public void onCompleted(String fileName, long id) {
            completed.add(id);
            files.put(id, fileName);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MobileSDK.initialize(app);
        // the game's launcher activity, opened from the progress notification
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.example.game.MainActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registering a MAIN/LAUNCHER activity lets a launcher intent for the test package
        // resolve, which the bare Robolectric package manager would otherwise not do.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        server = new MockWebServer();
        // Binds to loopback on port 0 so a free port is picked; server.url() then builds URLs with
        // that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void downloadsOneAfterAnotherShowProgressAndEachCompletesOnce() throws Exception {
        // Both downloads are started before any service runs. completed must list id1 before id2,
        // and the download_id preference must be gone once both have finished.
        long id1 = download("a.apk", A);
        long id2 = download("b.apk", B);
        runStartedServices();
        waitNotification(id1, OPEN);
        waitNotification(id2, OPEN);

        assertFalse(shown.isEmpty());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(Arrays.asList(id1, id2), completed);
        assertArrayEquals(A, Files.readAllBytes(new File(files.get(id1)).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(files.get(id2)).toPath()));
        assertFalse(ShareUtil.contains("download_id"));
    }

    @Test
    public void failedDownloadShowsErrorAndItsRetryCompletes() throws Exception {
        // A 500 response makes the first attempt fail, so the notification's tap action becomes
        // DOWNLOAD_RETRY and nothing completes.
        server.enqueue(new MockResponse().setResponseCode(500));
        long id = DownloadManager.download(server.url("/c.apk").toString(), "3.0", "c", "upgrade", listener);
        runStartedServices();
        Notification error = waitNotification(id, "com.snail.mobilesdk.DOWNLOAD_RETRY");
        assertEquals(0, completed.size());

        // The retry needs a fresh response queued. Tapping the error notification sends its
        // PendingIntent, and idling the main looper delivers it. The service start it causes is
        // then run by runStartedServices under the same id.
        server.enqueue(new MockResponse().setBody(new Buffer().write(A)));
        error.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        waitNotification(id, OPEN);

        assertEquals(Arrays.asList(id), completed);
        assertArrayEquals(A, Files.readAllBytes(new File(files.get(id)).toPath()));
    }

    @Test
    public void hideAndOpenActOnTheTappedDownload() throws Exception {
        long id1 = download("a.apk", A);
        long id2 = download("b.apk", B);
        runStartedServices();
        waitNotification(id1, OPEN);
        Notification done2 = waitNotification(id2, OPEN);

        // The explicit class name targets DownloadReceiver directly. Only id1 is hidden, so its
        // notification goes and its visibility column becomes 2, while id2 keeps 1.
        app.sendBroadcast(new Intent("com.snail.mobilesdk.DOWNLOAD_HIDE")
                .setClassName(app, DownloadReceiver.class.getName()).putExtra("id", id1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nm.getNotification((int) id1));
        assertNotNull(nm.getNotification((int) id2));
        assertEquals(2, visibility(id1));
        assertEquals(1, visibility(id2));

        // Tapping the finished notification must start ACTION_VIEW on the downloaded file and also
        // dismiss the notification, setting its visibility to 2.
        done2.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(files.get(id2))), view.getData());
        assertNull(nm.getNotification((int) id2));
        assertEquals(2, visibility(id2));
    }

    @Test
    public void finishedDownloadAfterARunningOneStillCompletes() throws Exception {
        // No download() call happens here, so the static listener is set directly.
        // updateNotification gets a running item ahead of a successful one, and the successful one
        // must still be reported exactly once.
        DownloadManager.mHttpDownloadListener = listener;
        DownloadInfo running = new DownloadInfo();
        running.mId = 41;
        running.mStatus = Downloads.STATUS_RUNNING;
        running.mTitle = "a";
        running.mTotalBytes = 100;
        DownloadInfo done = new DownloadInfo();
        done.mId = 42;
        done.mStatus = Downloads.STATUS_SUCCESS;
        done.mVisibility = 1;
        done.mFileName = "/b.apk";
        new DownloadNotification(app, RealSystemFacade.getInstance()).updateNotification(Arrays.asList(running, done));
        waitNotification(42, OPEN);
        assertEquals(Arrays.asList(42L), completed);
    }

    private long download(String name, byte[] body) {
        // throttleBody sends 8192 bytes every 5 ms, so A (40000 bytes) arrives in five chunks over
        // about 25 ms, leaving room for progress callbacks between them.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body))
                .throttleBody(8192, 5, TimeUnit.MILLISECONDS));
        return DownloadManager.download(server.url("/" + name).toString(), "2.0", name, "upgrade", listener);
    }

    private void runStartedServices() {
        Intent intent;
        // Robolectric records startService calls without running them. This loop drains each
        // recorded intent and runs DownloadService's create and startCommand with flags 0 and
        // start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        }
    }

    // waits for the download's notification whose tap sends action; then delivers posted callbacks
    private Notification waitNotification(long id, String action) throws Exception {
        // Polls up to 500 times, 20 ms apart, which is about 10 seconds before failing. The
        // notification id is the download id cast to int.
        for (int i = 0; i < 500; i++) {
            Notification n = nm.getNotification((int) id);
            shadowOf(Looper.getMainLooper()).idle();
            if (n != null && action.equals(shadowOf(n.contentIntent).getSavedIntent().getAction())) {
                return n;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " notification for " + id);
    }

    private int visibility(long id) {
        // Reads the visibility column of the download's row, which the tests expect to be 1 while
        // shown and 2 once hidden or opened. It assumes the row exists.
        Cursor c = DownloadDatabase.getInstance().query(id, new String[]{"visibility"}, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }
}
