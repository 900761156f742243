/*
 * Drives DrawCSJ, DrawGDT and DrawKS with fake SDK ad objects that keep the listeners the adapters
 * register, then fires those callbacks by hand. Each test checks where the ad view ends up in the
 * AdDrawView parent and which component events the video and click callbacks fire. It also checks
 * the report request that reaches TestServer on show and click, and the show count kept in SP. The
 * report URL carries appid and adid from the bundle data set in setUp, plus the adpids from the
 * stub entry.
 */
package io.dcloud.feature.ad.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsDrawAd;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.taobao.weex.ui.component.WXComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.TestServer;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.feature.ad.AdSplashUtil;
import io.dcloud.feature.ad.IAdEntry;
import io.dcloud.feature.ad.dcloud.ADHandler;
import io.dcloud.feature.weex_ad.R;

@RunWith(RobolectricTestRunner.class)
public class DrawAdTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Records the fired event types instead of dispatching them, so tests can compare the exact
     * order.
     */
    private final WXComponent component = new WXComponent() {
        @Override
        public void fireEvent(String type) {
            events.add(type);
        }
    };
    private final IAdEntry entry = new IAdEntry() {
        public String getAdpid() { return "p1"; }
        public String getDcloudAdpid() { return "d1"; }
    };
    private AdDrawView parent;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Report requests get 200 rather than the default 404.
        server.status = 200;
        parent = new AdDrawView(context);
        // These two values reappear as appid=feat and adid=unit in every expected report URL.
        SP.setBundleData(ADHandler.AdTag, "appid", "feat");
        SP.setBundleData(ADHandler.AdTag, "adid", "unit");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void assertReport(String adType, int type, String tag, String count) throws Exception {
        // at takes the adType argument (104, 103 or 105 here) and t the type (40 on show, 41 on
        // click). The query must match exactly, empty ak included. The count is read from the
        // show-count bundle under d1_ plus the adapter's tag.
        assertEquals("/collect/tid?appid=feat&at=" + adType + "&adid=unit&t=" + type + "&ak=&adpid=p1&dcloud_adpid=d1", server.take());
        assertEquals(count, SP.getBundleData(AdSplashUtil.SHOW_COUNT, "d1_" + tag));
    }

    static class Csj implements TTNativeExpressAd {
        ExpressAdInteractionListener interaction;
        ExpressVideoAdListener video;
        boolean rendered;
        public void setExpressInteractionListener(ExpressAdInteractionListener l) { interaction = l; }
        public void setVideoAdListener(ExpressVideoAdListener l) { video = l; }
        /**
         * rendered is true only if both listeners were set before render, so the test proves
         * loadAd registers them first.
         */
        public void render() { rendered = interaction != null && video != null; }
    }

    @Test
    public void csjRendersForwardsAndReports() throws Exception {
        Csj ad = new Csj();
        // A placeholder child checks that a rendered ad replaces whatever the parent already
        // holds.
        parent.addView(new View(context));
        new DrawCSJ(ad, parent, entry, component).loadAd();
        assertTrue(ad.rendered);
        View adView = new View(context);
        ad.interaction.onRenderSuccess(adView, 1, 1);
        assertSame(adView, parent.getChildAt(0));
        assertEquals(1, parent.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView.getLayoutParams().height);
        ad.video.onVideoLoad();
        ad.video.onVideoAdPaused();
        ad.video.onVideoAdContinuePlay();
        ad.video.onVideoAdComplete();
        ad.interaction.onAdShow(adView, 0);
        assertReport("104", 40, "csj", "1");
        ad.interaction.onAdClicked(adView, 0);
        assertReport("104", 41, "csj", "1");
        // onAdShow fires no component event; only the video callbacks and the click reach the
        // component.
        assertEquals(Arrays.asList("start", "pause", "resume", "end", "adclicked"), events);

        // A second load with no component must still report, and the show count, kept in SP across
        // loads, rises to 2.
        new DrawCSJ(ad, parent, entry, null).loadAd();
        ad.video.onVideoLoad();
        ad.interaction.onAdShow(adView, 0);
        assertReport("104", 40, "csj", "2");
    }

    static class Gdt implements NativeUnifiedADData {
        boolean app;
        int status, progress;
        NativeADEventListener events;
        NativeADMediaListener media;
        NativeAdContainer container;
        List<View> clickable, clicks;
        MediaView mediaView;
        public String getTitle() { return "Title"; }
        public String getDesc() { return "Desc"; }
        public String getIconUrl() { return null; }
        public boolean isAppAd() { return app; }
        public int getAppStatus() { return status; }
        public int getProgress() { return progress; }
        public void setNativeAdEventListener(NativeADEventListener l) { events = l; }
        /**
         * Keeps the container and both view lists so the test can compare them with the inflated
         * layout.
         */
        public void bindAdToView(Context c, NativeAdContainer nc, FrameLayout.LayoutParams p, List<View> a, List<View> b) {
            container = nc;
            clickable = a;
            clicks = b;
        }
        public void bindMediaView(MediaView v, VideoOption o, NativeADMediaListener l) {
            mediaView = v;
            media = l;
        }
    }

    @Test
    public void gdtBindsItsLayoutForwardsAndReports() throws Exception {
        Gdt ad = new Gdt();
        new DrawGDT(ad, parent, entry, component).loadAd();
        View root = parent.getChildAt(0);
        assertEquals(1, parent.getChildCount());
        TextView title = root.findViewById(R.id.dcloud_gdt_draw_ad_title);
        TextView message = root.findViewById(R.id.dcloud_gdt_draw_ad_message);
        TextView button = root.findViewById(R.id.dcloud_gdt_draw_ad_btn);
        // A non-app ad shows its title and description and the first label of the action list.
        assertEquals("Title|Desc|浏览", title.getText() + "|" + message.getText() + "|" + button.getText());
        assertSame(root.findViewById(R.id.dcloud_native_ad_container), ad.container);
        // Title, message and button go in the first list, and the separate click view goes in the
        // second.
        assertEquals(Arrays.asList(title, message, button), ad.clickable);
        assertEquals(Arrays.asList(root.findViewById(R.id.dcloud_gdt_draw_ad_click_view)), ad.clicks);
        assertSame(root.findViewById(R.id.dcloud_media_view), ad.mediaView);
        ad.media.onVideoStart();
        ad.media.onVideoPause();
        ad.media.onVideoResume();
        ad.media.onVideoCompleted();
        ad.events.onADExposed();
        assertReport("103", 40, "gdt", "1");
        ad.events.onADClicked();
        assertReport("103", 41, "gdt", "1");
        assertEquals(Arrays.asList("start", "pause", "resume", "end", "adclicked"), events);
    }

    @Test
    public void gdtActionLabelFollowsTheAppStatus() {
        Gdt ad = new Gdt();
        TextView button = new TextView(context);
        ad.progress = 37;
        // labels[i] pairs with statuses[i]; index 0 is a non-app ad, whose label ignores the
        // status.
        String[] labels = {"浏览", "下载", "启动", "更新", "37%", "安装", "下载失败，重新下载", "浏览"};
        // Status 4 shows the progress, 37%, and status 3, outside the listed values, gets the same
        // label as a non-app ad.
        int[] statuses = {0, 0, 1, 2, 4, 8, 16, 3};
        for (int i = 0; i < labels.length; i++) {
            ad.app = i > 0;
            ad.status = statuses[i];
            DrawGDT.updateAdAction(button, ad);
            assertEquals(labels[i], button.getText().toString());
        }
    }

    @Test
    public void ksShowsItsDrawViewForwardsAndReports() throws Exception {
        final View drawView = new View(context);
        // A one-element array lets the anonymous KsDrawAd hand the listener out to the test.
        final KsDrawAd.AdInteractionListener[] listener = new KsDrawAd.AdInteractionListener[1];
        new DrawKS(new KsDrawAd() {
            public void setAdInteractionListener(AdInteractionListener l) { listener[0] = l; }
            public View getDrawView(Context c) { return drawView; }
        }, parent, entry, component).loadAd();
        // The view from getDrawView is added to the parent as it is.
        assertSame(drawView, parent.getChildAt(0));
        listener[0].onVideoPlayStart();
        listener[0].onVideoPlayPause();
        listener[0].onVideoPlayResume();
        listener[0].onVideoPlayEnd();
        listener[0].onAdShow();
        assertReport("105", 40, "ks", "1");
        listener[0].onAdClicked();
        assertReport("105", 41, "ks", "1");
        assertEquals(Arrays.asList("start", "pause", "resume", "end", "adclicked"), events);
    }
}
