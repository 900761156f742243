/*
 * All three constructors end in the last one, so every new view calls DeviceInfo.initPath;
 * repeated calls store the same application context and path again.
 */
package io.dcloud.feature.ad.draw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import io.dcloud.common.adapter.util.DeviceInfo;

/**
 * The view a draw ad fills. It hands its context on to DeviceInfo, so that the adapters' show
 * counts and reports can reach the ad settings.
 */
public class AdDrawView extends FrameLayout {
    public AdDrawView(Context context) {
        this(context, null);
    }

    public AdDrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DeviceInfo.initPath(context);
    }
}
