/*
 * Drives StreamAppDownloadManager end to end against TestServer, which serves an app's
 * appstream.json and chosen files and can hold its answers behind a semaphore gate.
 * downloadAppByID starts DownloadService, bound here to an instance built by Robolectric, and
 * registers a receiver for the result broadcast. Results reach the callback, which records them as
 * "appid,status,type,path"; type 1 follows the home page and type 2 the whole app. Callbacks land
 * on the main looper, so awaitCalls idles it while polling.
 */
package io.dcloud.streamdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.TestServer;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class StreamAppDownloadManagerTest {
    /**
     * Two pages: the main index.html lists index.html and app.js as resources, and list.html lists
     * only itself. Tests vary which of these files the server actually serves.
     */
    static final String JSON = "{\"pages\":[{\"url\":\"index.html\",\"main\":true,\"resources\":[\"index.html\",\"app.js\"]},"
            + "{\"url\":\"list.html\",\"resources\":[\"list.html\"]}]}";
    private final List<String> calls = new ArrayList<>();
    private final StreamAppDownloadManager.DownloadCallback callback =
            (appid, status, type, path) -> calls.add(appid + "," + status + "," + type + "," + path);
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Clears the static manager so that each test reaches getInstance without an earlier
        // test's manager.
        StreamAppDownloadManager.manager = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric does not bind services by itself; mapping the service's component to a real
        // DownloadService binder lets the manager's bind succeed.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownloadService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void awaitCalls(int count) throws InterruptedException {
        // Runs up to 500 rounds of about 10 ms each, roughly five seconds in all. The exact-count
        // assertion afterwards also fails on extra callbacks and prints what arrived.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(calls.toString(), count, calls.size());
    }

    @Test
    public void downloadsHomeThenFull() throws Exception {
        // Success gives status 0 twice with the app root as the path, type 1 then type 2. The
        // request for list.html shows the full download ran after the home page.
        server.serveApp("app1", JSON, "index.html", "app.js", "list.html");
        StreamAppDownloadManager.getInstance().downloadAppByID("app1", activity, callback);
        assertEquals(DownloadService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        awaitCalls(2);
        String root = StorageUtils.getAppRootDirectory("app1");
        assertEquals("app1,0,1," + root, calls.get(0));
        assertEquals("app1,0,2," + root, calls.get(1));
        assertTrue(server.requests.contains("/apps/app1/list.html"));
    }

    @Test
    public void missingAppReportsNetworkErrorAndLeavesTheQueue() throws Exception {
        // Nothing is served for "none", so the first callback carries status 20 with the
        // network-error message in place of the path, and the app leaves the queue.
        StreamAppDownloadManager.getInstance().downloadAppByID("none", activity, callback);
        awaitCalls(1);
        assertEquals("none,20,1,网络错误！", calls.get(0));
        assertTrue(StreamAppDownloadManager.mDownloadQueue.isEmpty());
        // These are pairs of error code and type fed to getErrorTipMsg. Codes 20, 4 and 9 decide
        // the message alone. Code 0 picks by type: 1 gives the config-file message, 2 and 3 the
        // resource message, and 5 an empty string.
        int[][] errors = {{20, 0}, {4, 0}, {9, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 5}};
        String[] messages = {"网络错误！", "无SD卡！", "SD卡空间不足！", "配置文件下载失败！", "应用资源下载失败！", "应用资源下载失败！", ""};
        for (int i = 0; i < errors.length; i++) {
            TestUtil.PointTime.mEc = errors[i][0];
            TestUtil.PointTime.mEt = errors[i][1];
            assertEquals(messages[i], StreamAppDownloadManager.getErrorTipMsg());
        }
    }

    @Test
    public void secondAppRemovesTheFirstAppsTasks() throws Exception {
        server.serveApp("one", JSON, "index.html", "app.js");
        server.serveApp("two", JSON, "index.html", "app.js", "list.html");
        // With the gate closed, the server still records each request but holds its answer, so
        // each take sees exactly the next file asked for.
        Semaphore gate = server.gate = new Semaphore(0);
        StreamAppDownloadManager.getInstance().downloadAppByID("one", activity, callback);
        shadowOf(Looper.getMainLooper()).idle();
        // The JSON is fetched first, with empty launchType and from parameters.
        assertEquals("/apps/one/appstream.json?launchType=&from=", server.take());
        gate.release();
        assertEquals("/apps/one/index.html", server.take());
        // Starting a second app replaces the first in the queue. After the gate opens, one's
        // app.js is never requested, and only two reports back.
        StreamAppDownloadManager.getInstance().downloadAppByID("two", activity, callback);
        assertEquals(1, StreamAppDownloadManager.mDownloadQueue.size());
        assertEquals("two", StreamAppDownloadManager.mDownloadQueue.get(0).appid);
        gate.release(100);
        awaitCalls(2);
        assertFalse(server.requests.contains("/apps/one/app.js"));
        assertEquals("[two,0,1," + StorageUtils.getAppRootDirectory("two") + ", two,0,2,"
                + StorageUtils.getAppRootDirectory("two") + "]", calls.toString());
    }

    @Test
    public void flaglessResultsFailedLastFilesRacesAndWholeMainPagesAllCallBack() throws Exception {
        // idle adds an idleZip to its main page yet must still report both types. last is not
        // served app.js, so that failure gives status 20 for both types.
        server.serveApp("idle", JSON.replace("\"main\":true", "\"main\":true,\"idleZip\":\"idle.zip\""), "index.html", "app.js", "list.html");
        server.serveApp("last", JSON, "index.html", "list.html");
        server.serveApp("raceA", JSON, "index.html", "app.js", "list.html");
        server.serveApp("raceB", JSON, "index.html", "app.js", "list.html");
        server.serveApp("part", null, "list.html");
        StreamAppDownloadManager manager = StreamAppDownloadManager.getInstance();
        manager.downloadAppByID("idle", activity, callback);
        awaitCalls(2);
        manager.downloadAppByID("last", activity, callback);
        awaitCalls(4);
        assertEquals("[last,20,1,网络错误！, last,20,2,网络错误！]", calls.subList(2, 4).toString());
        Semaphore gate = server.gate = new Semaphore(0);
        // raceA and raceB start back to back behind the gate, and only raceB's pair is expected,
        // at calls 4 and 5.
        manager.downloadAppByID("raceA", activity, callback);
        manager.downloadAppByID("raceB", activity, callback);
        gate.release(100);
        awaitCalls(6);
        // part is served no JSON and only list.html, so its JSON and home-page files are written
        // locally first. The manager must use them and fetch only what is missing.
        String www = AppidUtils.getWWWFilePathByAppid("part") + "/";
        new File(www).mkdirs();
        Files.write(new File(AppStreamUtils.getJsonFilePath("part")).toPath(), JSON.getBytes());
        Files.write(new File(www + "index.html").toPath(), new byte[1]);
        Files.write(new File(www + "app.js").toPath(), new byte[1]);
        manager.downloadAppByID("part", activity, callback);
        awaitCalls(8);
        // i / 2 picks the appid: 0 gives idle, 4 gives raceB and 6 gives part. The empty entry at
        // index 1 is never read, because calls 2 and 3 were checked above.
        for (int i : new int[] {0, 4, 6}) {
            String appid = new String[] {"idle", "", "raceB", "part"}[i / 2], root = StorageUtils.getAppRootDirectory(appid);
            assertEquals(appid + ",0,1," + root + "|" + appid + ",0,2," + root, calls.get(i) + "|" + calls.get(i + 1));
        }
    }

    @Test
    public void startWebAppActivityCarriesTheApp() {
        // The launch intent targets io.dcloud.WebAppActivity as a new task. Its data ends with the
        // app's path, and its extras carry the appid, the given name, the download-only and stream
        // flags, no stream splash, the launching activity's class, and the app's splash and icon
        // paths.
        StreamAppDownloadManager.startWebAppActivity(activity, "app1", true, "Name");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("io.dcloud.WebAppActivity", intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals(Uri.parse("http://update.appstore.example/apps/app1"), intent.getData());
        assertEquals("app1", intent.getStringExtra("appid"));
        assertEquals("Name", intent.getStringExtra("__name__"));
        assertTrue(intent.getBooleanExtra("just_download", false) && intent.getBooleanExtra("is_stream_app", false));
        assertFalse(intent.getBooleanExtra("has_stream_splash", true));
        assertEquals(Activity.class.getName(), intent.getStringExtra("short_cut_class_name"));
        assertEquals(StorageUtils.getAppSplashByAppid("app1"), intent.getStringExtra("app_splash_path"));
        assertEquals(StorageUtils.getAppIconPath(activity, "app1"), intent.getStringExtra("app_icon"));
    }

    /** Like a device, refuses to unregister a receiver that another context registered. */
    public static class OtherActivity extends Activity {
        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            // Every unregister through this activity throws, so the test passes only if the
            // manager unregisters through the context that registered the receiver.
            throw new IllegalArgumentException("Receiver not registered: " + receiver);
        }
    }

    @Test
    public void unregManagerUnregistersTheReceiverUntilTheNextCallFromAnyActivity() {
        Intent result = new Intent(activity.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
        StreamAppDownloadManager manager = StreamAppDownloadManager.getInstance();
        manager.downloadAppByID("x", activity, callback);
        // Exactly one receiver for the package-prefixed result action sits on the application.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(result).size());
        // unregManager removes the receiver and nulls the field. A later download from any
        // activity, OtherActivity included, registers it again, and the final unregManager must
        // remove it without going through OtherActivity.unregisterReceiver.
        manager.unregManager();
        assertNull(manager.mReceiver);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(result).isEmpty());
        manager.downloadAppByID("x", activity, callback);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(result).size());
        manager.downloadAppByID("x", Robolectric.buildActivity(OtherActivity.class).setup().get(), callback);
        manager.unregManager();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(result).isEmpty());
    }
}
