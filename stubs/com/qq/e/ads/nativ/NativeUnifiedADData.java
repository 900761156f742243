/*
 * Stand-in for the GDT ad SDK's self-rendered ad (an ad service, not rebuilt): only the members
 * the draw-ad adapter calls. The SDK, or a test playing it, implements it.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.List;

public interface NativeUnifiedADData {
    String getTitle();

    String getDesc();

    String getIconUrl();

    boolean isAppAd();

    int getAppStatus();

    int getProgress();

    void setNativeAdEventListener(NativeADEventListener listener);

    void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams,
                      List<View> clickableViews, List<View> customClickableViews);

    void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener);
}
