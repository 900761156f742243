/*
 * Exercises CommitPointData against a local TestServer, which records each request path and
 * answers with a status the test can set. A commit sends one startup-collect URL. Until a 200
 * answer arrives, the payload stays in the SharedPreferences named after the appid. Once a commit
 * is delivered, the kept entry and the recorded point times are cleared. Kept data is written off
 * the calling thread, so checks on it poll with TestServer.await, while checks that nothing was
 * sent can only sleep and then look.
 */
package io.dcloud.streamdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.TestServer;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.TestUtil.PointTime;

@RunWith(RobolectricTestRunner.class)
public class CommitPointDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences are named "app1" to match the appid, which is where the code under test
     * keeps undelivered data and the app's status.
     */
    private final SharedPreferences data = context.getSharedPreferences("app1", 0);
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Paths must be initialised before AppidUtils can build the app's directory. Creating that
        // directory is the only difference between "app1" and the "absent" appid of the second
        // test, which must send nothing.
        DeviceInfo.initPath(context);
        new File(AppidUtils.getAppFilePathByAppid("app1")).mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void commitSendsPointsAndKeepsDataUntilDelivered() throws Exception {
        new PointTime(TestUtil.STREAM_APP_POINT).point(1);
        PointTime.addErrorInfo(new TestUtil.DCErrorInfo(20, 1));
        TestUtil.PointTimeExt.point("app1");
        // The expected wt tail is built from the same ext points the commit reads. After a
        // delivered commit, the list reads as empty.
        String wt = "&wt=" + TestUtil.PointTimeExt.getPointsString("app1");
        CommitPointData.commit(context, "app1", 1, 2, "&x=1");
        String url = server.take();
        // The path and appid lead, and t carries the point time with its colon URL-encoded. The
        // tail must be exactly the wt points, then the caller's fragment, then the error info.
        assertTrue(url, url.startsWith("/collect/startup?appid=app1&") && url.contains("&t=1%3A"));
        assertTrue(url, url.endsWith(wt + "&x=1" + PointTime.getErrorInfoString()));
        // With the server's default answer the commit stays undelivered, so its data is kept under
        // in_app_commit_data and the status key reads "installed".
        assertTrue(TestServer.await(() -> data.getString("in_app_commit_data", "").contains("&r=0&c=2")));
        assertEquals("installed", data.getString("stream_app_status", null));

        // A 200 answer makes the next commit delivered, which removes the kept entry and clears
        // the stream-app point time and the ext points.
        server.status = 200;
        CommitPointData.commit(context, "app1", 1, 2, "&x=2");
        assertTrue(server.take().contains("&x=2"));
        assertTrue(TestServer.await(() -> !data.contains("in_app_commit_data") && !PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)));
        assertEquals("", TestUtil.PointTimeExt.getPointsString("app1"));
        server.status = 500;
        // A commit whose third argument is 2 keeps its data under point_data instead, and a 500
        // answer still counts as undelivered.
        CommitPointData.commit(context, "app1", 2, 3, "&x=3");
        assertTrue(server.take().contains("&x=3"));
        assertTrue(TestServer.await(() -> data.getString("point_data", "").startsWith("&c=3&err=")));
        server.status = 200;
        CommitPointData.commit(context, "app1", 2, 3, "&x=4");
        assertTrue(server.take().contains("&x=4"));
        assertTrue(TestServer.await(() -> !data.contains("point_data")));
    }

    @Test
    public void commitSendsNothingWithoutAppSwitchOrContent() throws Exception {
        // Each call must send nothing: an appid with no directory, an empty appid, and a commit
        // with no fragment and nothing recorded. Once the statistic switch is off, even valid
        // commits and commitActivate stay silent.
        CommitPointData.commit(context, "absent", 1, 2, "&x=1");
        CommitPointData.commit(context, "", "n", null, 5, "&a=1", "&b=2");
        CommitPointData.commit(context, "app1", 1, 2, null);
        context.getSharedPreferences(BaseInfo.HOST_SETTINGS, 0).edit().putBoolean(BaseInfo.KEY_STREAMAPP_STATISTIC, false).commit();
        CommitPointData.commit(context, "app1", 1, 2, "&x=1");
        CommitPointData.commit(context, "app1", "n", null, 5, "&a=1", "&b=2");
        CommitPointData.commitActivate(context, "app1", "http://d");
        // Absence cannot be awaited, so the test sleeps long enough for any background send to
        // reach the server.
        Thread.sleep(300);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void namedCommitSendsBothFragmentsAndStoresTheStatus() throws Exception {
        // The named form sends the status as s and both fragments back to back. The undelivered
        // data is kept under the first name and starts with the second fragment, and that name
        // becomes stream_app_status.
        CommitPointData.commit(context, "app1", "cname", "dname", 5, "&a=1", "&b=2");
        String url = server.take();
        assertTrue(url, url.contains("&s=5&") && url.contains("&a=1&b=2"));
        assertTrue(TestServer.await(() -> data.getString("cname", "").startsWith("&b=2")));
        assertEquals("cname", data.getString("stream_app_status", null));

        server.status = 200;
        // A value is planted under the second name so the delivered commit can be seen removing
        // both names; a null first fragment still sends.
        data.edit().putString("dname", "old").commit();
        CommitPointData.commit(context, "app1", "cname", "dname", 6, null, "&b=3");
        assertTrue(server.take().contains("&s=6&"));
        assertTrue(TestServer.await(() -> !data.contains("cname") && !data.contains("dname")));
    }

    @Test
    public void missingParamsAddNoNullToSentOrKeptData() throws Exception {
        // The kept values must equal the error string exactly: the "&x=1" fragment is not kept,
        // and null fragments add no "null" text.
        PointTime.addErrorInfo(new TestUtil.DCErrorInfo(14, 4));
        String err = PointTime.getErrorInfoString();
        CommitPointData.commit(context, "app1", 1, 2, "&x=1");
        server.take();
        assertTrue(TestServer.await(() -> err.equals(data.getString("in_app_commit_data", null))));
        CommitPointData.commit(context, "app1", "cname", null, 5, null, null);
        server.take();
        assertTrue(TestServer.await(() -> err.equals(data.getString("cname", null))));
        // With a point time recorded, a commit with a null fragment is still sent, and its URL
        // must end with the error info and contain no "null".
        new PointTime(TestUtil.STREAM_APP_POINT).point(1);
        CommitPointData.commit(context, "app1", 1, 2, null);
        String url = server.take();
        assertTrue(url, url.endsWith(err) && !url.contains("null"));
    }

    @Test
    public void commitActivateIsRetriedOnceWhenNotDelivered() throws Exception {
        // The space in the URL shows that v carries the URL-encoded form. The default answer
        // leaves the activation undelivered, so exactly two matching requests arrive and no third.
        CommitPointData.commitActivate(context, "app1", "http://d/x y");
        for (int i = 0; i < 2; i++) {
            String url = server.take();
            assertTrue(url, url.contains("&s=8&") && url.contains("&de=") && url.contains("&net=" + NetworkUtils.getNetType(context) + "&")
                    && url.endsWith("&v=" + PdrUtil.encodeURL("http://d/x y")));
        }
        assertNull(server.requests.poll());
    }

    @Test
    public void spareCommitActivateSendsOtherUrlsUnchanged() throws Exception {
        // An empty URL sends nothing, and any other URL is requested as given, so the server sees
        // its path and query exactly once.
        CommitPointData.spareCommitActivate(context, "");
        CommitPointData.spareCommitActivate(context, server.url("/other?q=1"));
        assertEquals("/other?q=1", server.take());
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
    }
}
