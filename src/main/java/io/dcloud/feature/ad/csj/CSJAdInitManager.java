/*
 * A shared instance that reads the csj_appkey value from the ad_settings SP bundle, so
 * DeviceInfo.initPath must have run first.
 */
package io.dcloud.feature.ad.csj;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.feature.ad.dcloud.ADHandler;

public class CSJAdInitManager {
    private static final CSJAdInitManager sInstance = new CSJAdInitManager();

    public static CSJAdInitManager getInstance() {
        return sInstance;
    }

    /** The CSJ app key from the ad settings, null when none is set. */
    public String getAppKey() {
        return SP.getBundleData(ADHandler.AdTag, "csj_appkey");
    }
}
