/*
 * Runs AppStreamTaskManager against a TestServer under Robolectric and checks its result
 * broadcasts, the files it leaves in the app's www folder and the exact requests it makes. A
 * receiver collects every broadcast on the result action, and await polls that list by appid,
 * type, status and flag. In these tests type 2 is the json, 4 the main page, 3 the remaining
 * pages, 5 completion, 6 pages.zip, 7 the idle zip and 8 the wap2app index zip. Status 1 is
 * success and 2 failure. Served files hold their own names, so contents can be compared with
 * names.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.TestServer;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class AppStreamTaskManagerTest {
    /**
     * Two pages share app.js, with index.html marked as main.
     */
    static final String PLAIN = "{\"pages\":[{\"url\":\"index.html\",\"main\":true,\"resources\":[\"index.html\",\"app.js\"]},"
            + "{\"url\":\"list.html\",\"resources\":[\"list.html\",\"app.js\"]}]}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private TestServer server;
    private AppStreamTaskManager manager;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        DeviceInfo.initPath(context);
        manager = new AppStreamTaskManager(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(context.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app's broadcast of this type and status, with the given flag unless that is null. */
    private Intent await(String appid, int type, int status, String flag) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Broadcasts are delivered on the main looper, so idling it on each pass hands queued
            // intents to the receiver; the loop gives up after about five seconds.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (appid.equals(intent.getStringExtra("appid")) && intent.getIntExtra("type", 0) == type
                        && intent.getIntExtra("status", 0) == status && (flag == null || flag.equals(intent.getStringExtra("flag")))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail(appid + " type " + type + " status " + status + " not broadcast: " + received);
        // This return is never reached after fail, but the compiler still needs it.
        return null;
    }

    static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name, matching what serveApp serves.
                zip.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private File www(String appid, String name) {
        return new File(AppidUtils.getWWWFilePathByAppid(appid), name);
    }

    private void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void plainAppMainPageFirstThenTheRest() throws Exception {
        server.serveApp("plain", PLAIN, "index.html", "app.js", "list.html");
        manager.scheduleAppTask("plain", "lt", "sfd");
        // launchType and from reach the json request as query parameters.
        assertEquals("/apps/plain/appstream.json?launchType=lt&from=sfd", server.take());
        await("plain", 2, 1, AppStreamTaskManager.STREAM_JSON_FLAG);
        await("plain", 4, 1, "appstream");
        assertTrue(www("plain", "index.html").exists() && www("plain", "app.js").exists());
        // Only the main page is fetched at first; list.html waits for resumeDownload.
        assertFalse(www("plain", "list.html").exists());
        manager.resumeDownload("plain");
        await("plain", 3, 1, "appstream");
        await("plain", 5, 1, "complete");
        // The content equals the name because serveApp stores names as bodies.
        assertEquals("list.html", new String(Files.readAllBytes(www("plain", "list.html").toPath())));
        // Completion also leaves the marker file in the app folder.
        assertTrue(new File(AppidUtils.getAppFilePathByAppid("plain"), StorageUtils.COMPLETE_FILE).exists());
    }

    @Test
    public void indexZipIsUnpackedAndMissingResourcesFetched() throws Exception {
        // Only app.js is served as a plain file, so index.html can come only from index.zip. The
        // zip is put into files separately because serveApp would store the name, not an archive.
        server.serveApp("zipped", PLAIN.replace("\"main\":true,", "\"main\":true,\"zip\":\"index.zip\","), "app.js");
        server.files.put("/apps/zipped/index.zip", zip("index.html"));
        manager.scheduleAppTask("zipped", null, null);
        await("zipped", 4, 1, "appstream");
        assertTrue(www("zipped", "index.html").exists() && www("zipped", "app.js").exists());
        // No request for index.html proves the unpacked copy was used.
        assertFalse(server.requests.contains("/apps/zipped/index.html"));
    }

    @Test
    public void pagesZipThenIdleZip() throws Exception {
        String json = PLAIN.replace("\"main\":true,", "\"main\":true,\"pagesZip\":\"pages.zip\",\"idleZip\":\"idle.zip\",");
        server.serveApp("pz", json, "index.html", "app.js");
        server.files.put("/apps/pz/pages.zip", zip("list.html"));
        server.files.put("/apps/pz/idle.zip", zip("idle/more.html"));
        manager.scheduleAppTask("pz", null, null);
        await("pz", 4, 1, "appstream");
        // Making the main page current starts pages.zip and then the idle zip.
        assertTrue(manager.setCurrentPage(server.url("/apps/pz/index.html")));
        await("pz", 6, 1, "stream_page_zip");
        await("pz", 7, 1, "stream_idle_zip");
        assertTrue(www("pz", "list.html").exists() && www("pz", "idle/more.html").exists());
        assertTrue(new File(AppidUtils.getAppFilePathByAppid("pz"), StorageUtils.COMPLETE_FILE).exists());

        // Same json, but neither zip is served, so both answer 404.
        server.serveApp("pzfail", json, "index.html", "app.js");
        manager.scheduleAppTask("pzfail", null, null);
        await("pzfail", 4, 1, "appstream");
        assertTrue(manager.setCurrentPage(server.url("/apps/pzfail/index.html")));
        await("pzfail", 4, 2, "appstream");
        // The main page's broadcast turns to failed, and pages.zip was asked for exactly twice on
        // the main host.
        assertEquals(2, server.requests.stream().filter(r -> r.equals("/apps/pzfail/pages.zip")).count());
    }

    @Test
    public void missingJsonFailsAndUnreadableJsonIsFetchedAgain() throws Exception {
        manager.scheduleAppTask("nojson", null, null);
        Intent failed = await("nojson", 2, 2, AppStreamTaskManager.STREAM_JSON_FLAG);
        assertEquals(20, failed.getIntExtra("errorCode", 0));
        assertEquals(20, TestUtil.PointTime.mEc);

        // A saved but unparseable json is replaced by the served one instead of failing the app.
        write(new File(AppStreamUtils.getJsonFilePath("bad")), "{broken");
        server.serveApp("bad", PLAIN, "index.html", "app.js");
        manager.scheduleAppTask("bad", null, null);
        await("bad", 4, 1, "appstream");
        assertEquals(PLAIN, new String(Files.readAllBytes(new File(AppStreamUtils.getJsonFilePath("bad")).toPath())));
    }

    @Test
    public void currentPageRaisesPrioritiesAndOtherAppPushesBack() throws Exception {
        // c.html has referPriority 5 and d.html refers to it; a.html and b.html keep their default
        // order.
        server.serveApp("p", "{\"pages\":[{\"url\":\"index.html\",\"main\":true,\"resources\":[\"index.html\"]},"
                + "{\"url\":\"a.html\",\"resources\":[\"a.html\"]},{\"url\":\"b.html\",\"resources\":[\"b.html\"]},"
                + "{\"url\":\"c.html\",\"referPriority\":5,\"resources\":[\"c.html\"]},"
                + "{\"url\":\"d.html\",\"refer\":[\"c.html\"],\"resources\":[\"d.html\"]}]}",
                "index.html", "a.html", "b.html", "c.html", "d.html");
        // q's json exists only on disk, so later only its resource files are requested, with no
        // json request.
        server.serveApp("q", null, "index.html", "list.html");
        write(new File(AppStreamUtils.getJsonFilePath("q")), PLAIN.replace("app.js", "list.html"));
        manager.scheduleAppTask("p", null, null);
        await("p", 4, 1, "appstream");
        assertEquals(server.url("/apps/p/"), manager.getCurrentAppRootUrl(null));
        server.requests.clear();
        // With no permits, each request is recorded and then held until the test releases it, so
        // the order of the following requests can be changed in the meantime.
        Semaphore gate = server.gate = new Semaphore(0);
        manager.resumeDownload("p");
        assertEquals("/apps/p/a.html", server.take());
        // setCurrentPage returns false here, yet it still moves d.html ahead of b.html.
        assertFalse(manager.setCurrentPage(server.url("/apps/p/d.html")));
        gate.release();
        assertEquals("/apps/p/d.html", server.take());
        gate.release();
        // c.html follows because d.html refers to it, and it still comes ahead of b.html.
        assertEquals("/apps/p/c.html", server.take());
        manager.scheduleAppTask("q", null, null);
        manager.resumeDownload("q");
        // Removing p while c.html is held keeps b.html from ever being requested.
        manager.removeAppTask("p");
        gate.release(10);
        assertEquals("/apps/q/index.html", server.take());
        assertEquals("/apps/q/list.html", server.take());
        Thread.sleep(300);
        // No stray request after a pause shows that p's remaining page was dropped.
        assertNull(server.requests.poll());
    }

    @Test
    public void wap2AppIndexZipTriedOnTheSpareHost() throws Exception {
        // No appstream.json is served for these apps; only the wap2app index zip is requested.
        server.files.put("/apps/W2Aweb/wap2app_index.zip", zip("index.html"));
        manager.scheduleAppTask("W2Aweb", null, null);
        await("W2Aweb", 8, 1, "wap2app_index");
        assertTrue(www("W2Aweb", "index.html").exists());
        assertTrue(server.take().startsWith("/apps/W2Aweb/wap2app_index.zip?"));
        // Success on the main host means exactly one request.
        assertNull(server.requests.poll());

        manager.scheduleAppTask("W2Amiss", null, null);
        await("W2Amiss", 8, 2, "wap2app_index");
        assertTrue(server.take().startsWith("/apps/W2Amiss/wap2app_index.zip?"));
        // After a 404 on the main host, the same path is tried under the spare URL before the
        // download fails.
        assertTrue(server.take().startsWith("/spare/apps/W2Amiss/wap2app_index.zip?"));
    }

    @Test
    public void silentDownloadFetchesIconAndTheRest() throws Exception {
        server.serveApp("silent", PLAIN, "index.html", "app.js", "list.html");
        // Set before scheduling, silent mode completes the app without resumeDownload.
        manager.setCurrentAppSilentDownload("silent");
        manager.scheduleAppTask("silent", null, null);
        await("silent", 5, 1, "complete");
        assertEquals("silent", SP.getBundleData("pdr", "silentLAUNCHTYPE"));
        // The icon is requested with a w query even though the server answers 404 for it.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/apps/silent/icon.png?w=")));
    }

    @Test
    public void completeAppIsBroadcastWithoutDownload() throws Exception {
        write(new File(AppStreamUtils.getJsonFilePath("done")), PLAIN);
        for (String name : new String[]{"index.html", "app.js", "list.html"}) {
            write(www("done", name), name);
        }
        manager.scheduleAppTask("done", null, null);
        await("done", 5, 1, "appstream");
        // A complete app on disk is reported as done without any request, not even for the json.
        assertTrue(server.requests.isEmpty());
    }
}
