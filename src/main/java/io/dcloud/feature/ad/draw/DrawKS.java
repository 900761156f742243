/*
 * Wraps a KS draw ad by attaching an interaction listener and then placing the ad's own draw view
 * into the AdDrawView so it fills the parent. The show and click callbacks report type codes 40
 * and 41 through commitData, and a show also raises the saved show count under "ks". The click and
 * video play start, pause, resume and end callbacks fire the matching events on the Weex component
 * when one exists.
 */
package io.dcloud.feature.ad.draw;

import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsDrawAd;
import com.taobao.weex.ui.component.WXComponent;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.AdSplashUtil;
import io.dcloud.feature.ad.IAdEntry;
import io.dcloud.feature.ad.dcloud.ADHandler;

public class DrawKS implements IDrawAd {
    private KsDrawAd drawAd;
    private AdDrawView parentView;
    private IAdEntry adData;
    private WXComponent component;
    public DrawKS(KsDrawAd ad, AdDrawView parent,IAdEntry adData,WXComponent comp) {
        this.drawAd = ad;
        this.parentView = parent;
        this.adData = adData;
        this.component = comp;
    }

    @Override
    public void loadAd() {
        // The listener is set before the draw view is created and added below, so the first show
        // callback reaches it.
        drawAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
            @Override
            public void onAdShow() {
                commitData(40);
                AdSplashUtil.saveADShowCount(adData.getDcloudAdpid(),"ks");
            }

            @Override
            public void onAdClicked() {
                commitData(41);
                // Unlike the other wrappers, the click goes through the listener's own
                // null-checked fireEvent helper.
                fireEvent("adclicked");
            }

            @Override
            public void onVideoPlayStart() {
                fireEvent("start");
            }

            @Override
            public void onVideoPlayPause() {
                fireEvent("pause");
            }

            @Override
            public void onVideoPlayResume() {
                fireEvent("resume");
            }

            @Override
            public void onVideoPlayEnd() {
                fireEvent("end");
            }

            @Override
            public void onVideoPlayError() {

            }

            private void fireEvent(String type){
                if (component!=null){
                    component.fireEvent(type);
                }
            }
        });
        // The parent is cleared first so it holds only this ad's view; -1 makes that view match
        // the parent in both directions.
        parentView.removeAllViews();
        parentView.addView(drawAd.getDrawView(parentView.getContext()),new ViewGroup.LayoutParams(-1,-1));
    }
    /**
     * Commits on the thread pool with "105" and the app ID from KsAdSDK, and drops any exception.
     */
    private void commitData(final int type){
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                try {
                    String dFeatureId = SP.getBundleData(ADHandler.AdTag, "appid");
                    String dAdUnitId = SP.getBundleData(ADHandler.AdTag, "adid");
                    TestUtil.PointTime.commitTid(parentView.getContext(),dFeatureId,"105",dAdUnitId,type, KsAdSDK.getAppId(),adData.getAdpid(),adData.getDcloudAdpid());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns "ks", the same tag used when saving the show count.
     */
    @Override
    public String getTag() {
        return "ks";
    }
}
