/*
 * Wraps a CSJ express ad so that it renders into the given AdDrawView and passes its lifecycle on
 * to the page. loadAd sets an interaction listener and a video listener on the ad, then calls
 * render. A successful render replaces the parent's children with the ad view. The show and click
 * callbacks report type codes 40 and 41 through commitData on a thread pool, and a show also
 * raises the saved show count under "csj". Clicks and video state changes fire events on the Weex
 * component when one was given.
 */
package io.dcloud.feature.ad.draw;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.taobao.weex.ui.component.WXComponent;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.AdSplashUtil;
import io.dcloud.feature.ad.IAdEntry;
import io.dcloud.feature.ad.csj.CSJAdInitManager;
import io.dcloud.feature.ad.dcloud.ADHandler;

public class DrawCSJ implements IDrawAd{
    private TTNativeExpressAd drawAd;
    private AdDrawView parentView;
    private IAdEntry adData;
    /**
     * May be null; every event call checks it first, so the ad still works without a component.
     */
    private WXComponent component;
    public DrawCSJ(TTNativeExpressAd ad, AdDrawView parent,IAdEntry adData,WXComponent comp) {
           this.drawAd = ad;
           this.parentView = parent;
           this.adData = adData;
           this.component = comp;

    }

    /**
     * Both listeners are attached before render() at the end, so the render outcome and later
     * events reach them.
     */
    public void loadAd(){
        drawAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            //渲染成功的回调
            @Override
            public void onRenderSuccess(View view, float px, float v1) {
                // Clearing first keeps the parent at one child if the ad renders again; -1 is
                // MATCH_PARENT, so the ad view fills the parent.
                parentView.removeAllViews();
                parentView.addView(view,new ViewGroup.LayoutParams(-1,-1));
            }

            //渲染失败的回调
            @Override
            public void onRenderFail(View view, String s, int i) {

            }

            //广告被点击时回调
            @Override
            public void onAdClicked(View view, int i) {
                commitData(41);
                if (component!=null){
                    component.fireEvent("adclicked");
                }
            }
            //广告展示时回调
            @Override
            public void onAdShow(View view, int i) {
                commitData(40);
                // The show count is keyed by the DCloud ad pid and the "csj" tag, the same string
                // that getTag returns.
                AdSplashUtil.saveADShowCount(adData.getDcloudAdpid(),"csj");
            }
        });

        drawAd.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {

            @Override
            public void onVideoLoad() {
                fireEvent("start");
            }

            // This helper lives inside the video listener only; the click callback above does its
            // own null check.
            private void fireEvent(String type){
                if (component!=null){
                    component.fireEvent(type);
                }
            }

            @Override
            public void onVideoAdStartPlay() {
            }

            @Override
            public void onVideoAdPaused() {
                fireEvent("pause");
            }

            @Override
            public void onVideoAdContinuePlay() {
                fireEvent("resume");
            }

            @Override
            public void onVideoAdComplete() {
                fireEvent("end");
            }

            @Override
            public void onClickRetry() {

            }

            @Override
            public void onProgressUpdate(long l, long l1) {

            }

            @Override
            public void onVideoError(int i, int i1) {

            }
        });
        drawAd.render();
    }

    /**
     * Runs on the thread pool, so reading the stored appid and adid and committing the record stay
     * off the callback thread; any exception is caught and dropped. The fixed value "104" is the
     * one that changes between wrappers: the GDT wrapper passes "103" and the KS wrapper passes
     * "105".
     */
    private void commitData(final int type){
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                try {
                    String dFeatureId = SP.getBundleData(ADHandler.AdTag, "appid");
                    String dAdUnitId = SP.getBundleData(ADHandler.AdTag, "adid");
                    TestUtil.PointTime.commitTid(parentView.getContext(),dFeatureId,"104",dAdUnitId,type,CSJAdInitManager.getInstance().getAppKey(),adData.getAdpid(),adData.getDcloudAdpid());
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public String getTag() {
        return "csj";
    }
}
