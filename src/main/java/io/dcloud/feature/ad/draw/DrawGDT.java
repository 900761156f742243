/*
 * Shows a GDT unified native ad as a draw ad by inflating dcloud_draw_ad into the AdDrawView and
 * filling it from the ad data. loadAd replaces the parent's children, sets an event listener,
 * fills the title, description, rounded icon and action label, and binds the text and button views
 * plus a separate click view into the NativeAdContainer. It then binds the MediaView with sound on
 * and user controls enabled. Exposure and click report type codes 40 and 41 through commitData,
 * and exposure raises the "gdt" show count. Clicks and video start, pause, resume and completion
 * fire component events.
 */
package io.dcloud.feature.ad.draw;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;
import com.taobao.weex.ui.component.WXComponent;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.AdSplashUtil;
import io.dcloud.feature.ad.IAdEntry;
import io.dcloud.feature.ad.dcloud.ADHandler;
import io.dcloud.feature.weex_ad.R;

import java.util.ArrayList;
import java.util.List;

public class DrawGDT implements IDrawAd {

    private NativeUnifiedADData drawAd;
    private AdDrawView parentView;
    /**
     * Set only inside loadAd from the inflated layout, so it is null until loadAd runs.
     */
    private NativeAdContainer container;
    private IAdEntry adData;
    private WXComponent component;
    public DrawGDT(NativeUnifiedADData nativeUnifiedADData, AdDrawView parent,IAdEntry adData,WXComponent comp) {
        this.drawAd = nativeUnifiedADData;
        this.parentView = parent;
        this.adData = adData;
        this.component = comp;
    }

    @Override
    public void loadAd() {
        parentView.removeAllViews();
        // Inflated with a null root, so the layout parameters are given on the next line instead;
        // -1 makes the layout fill the parent both ways.
        View view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.dcloud_draw_ad, null);
        parentView.addView(view,new ViewGroup.LayoutParams(-1,-1));
        container = view.findViewById(R.id.dcloud_native_ad_container);

        // The listener is attached before bindAdToView, so exposure and click events from the
        // binding are not missed.
        drawAd.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                commitData(40);
                AdSplashUtil.saveADShowCount(adData.getDcloudAdpid(),"gdt");
            }

            @Override
            public void onADClicked(){
                commitData(41);
                if (component!=null){
                    component.fireEvent("adclicked");
                }
            }

            @Override
            public void onADError(AdError adError){

            }

            @Override
            public void onADStatusChanged(){

            }
        });

        // The title, message and button are passed as one list and the
        // dcloud_gdt_draw_ad_click_view as a second list; they go in as the fourth and fifth
        // arguments of bindAdToView.
        List<View> clickableViews = new ArrayList<>();
        TextView tvTitle = view.findViewById(R.id.dcloud_gdt_draw_ad_title);
        tvTitle.setText(drawAd.getTitle());
        TextView tvMessage = view.findViewById(R.id.dcloud_gdt_draw_ad_message);
        tvMessage.setText(drawAd.getDesc());
        TextView btnCreativeButton = view.findViewById(R.id.dcloud_gdt_draw_ad_btn);
        ImageView icon = view.findViewById(R.id.dcloud_gdt_draw_ad_icon);
        // Glide loads the icon URL into the ImageView and rounds its corners with a radius of 10
        // pixels.
        Glide.with(parentView.getContext()).load(drawAd.getIconUrl()).transform(new RoundedCorners(10)).into(icon);
        // The label is picked once here from the ad's current app status.
        updateAdAction(btnCreativeButton, drawAd);
        clickableViews.add(tvTitle);
        clickableViews.add(tvMessage);
        clickableViews.add(btnCreativeButton);
        List<View> clickViews = new ArrayList<>();
        LinearLayout adClickView = view.findViewById(R.id.dcloud_gdt_draw_ad_click_view);
        clickViews.add(adClickView);
        // Binding happens after the views are filled and the listener is set, using the container
        // found in the inflated layout.
        drawAd.bindAdToView(parentView.getContext(),container,null,clickableViews,clickViews);
        // 视频相关设置init
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayMuted(false)
                .setEnableUserControl(true)
                .build();
        // The layout must hold a MediaView under dcloud_media_view, or this assignment throws
        // ClassCastException. The options above play with sound and give the user playback
        // controls.
        MediaView mediaView = view.findViewById(R.id.dcloud_media_view);
        // Video state callbacks map to the same four event names the other wrappers use: start,
        // pause, resume and end.
        drawAd.bindMediaView(mediaView, videoOption, new NativeADMediaListener() {
            @Override
            public void onVideoInit() {
            }

            @Override
            public void onVideoLoading() {
            }

            @Override
            public void onVideoReady() {
            }

            @Override
            public void onVideoStart() {
                fireEvent("start");
            }

            @Override
            public void onVideoPause() {
                fireEvent("pause");
            }

            @Override
            public void onVideoResume() {
                fireEvent("resume");
            }

            @Override
            public void onVideoCompleted() {
                fireEvent("end");
            }

            @Override
            public void onVideoError(AdError adError) {

            }

            @Override
            public void onVideoStop() {

            }

            @Override
            public void onVideoLoaded(int i) {

            }

            @Override
            public void onVideoClicked() {

            }

        });
    }

    /**
     * Shared by the media listener and guarded against a missing component.
     */
    private void fireEvent(String type){
        if (component!=null){
            component.fireEvent(type);
        }
    }


    /**
     * 判断应用类的广告，更新 Action 展示
     * */
    public static void updateAdAction(TextView button, NativeUnifiedADData ad) {
        // Ads that are not app ads always get the browse label, whatever their status.
        if (!ad.isAppAd()) {
            button.setText("浏览");
            return;
        }
        // Each case matches one status value exactly, and any other value falls back to the browse
        // label. For example, status 1 shows the launch label and status 16 shows the
        // download-failed label.
        switch (ad.getAppStatus()) {
            case 0:
                button.setText("下载");
                break;
            case 1:
                button.setText("启动");
                break;
            case 2:
                button.setText("更新");
                break;
            case 4:
                // While status is 4, the label is the progress number with a percent sign, for
                // example "37%" when getProgress returns 37.
                button.setText(ad.getProgress() + "%");
                break;
            case 8:
                button.setText("安装");
                break;
            case 16:
                button.setText("下载失败，重新下载");
                break;
            default:
                button.setText("浏览");
                break;
        }
    }

    /**
     * Same reporting path as the other wrappers, but it passes "103" and the app ID taken from
     * GDTADManager's app status; exceptions are swallowed on the pool thread.
     */
    private void commitData(final int type){
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                try {
                    String dFeatureId = SP.getBundleData(ADHandler.AdTag, "appid");
                    String dAdUnitId = SP.getBundleData(ADHandler.AdTag, "adid");
                    TestUtil.PointTime.commitTid(parentView.getContext(),dFeatureId,"103",dAdUnitId,type,GDTADManager.getInstance().getAppStatus().getAPPID(),adData.getAdpid(),adData.getDcloudAdpid());
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public String getTag() {
        return "gdt";
    }
}
