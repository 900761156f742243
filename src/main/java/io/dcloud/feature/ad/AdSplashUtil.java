/*
 * Counts ad shows in SP, one count per ad position and tag.
 */
package io.dcloud.feature.ad;

import io.dcloud.common.adapter.util.SP;

public class AdSplashUtil {
    /** The SP bundle of the show counts. */
    public static final String SHOW_COUNT = "ad_show_count";

    /** Adds one to the ad's show count for the tag. */
    public static synchronized void saveADShowCount(String dcloudAdpid, String tag) {
        String key = dcloudAdpid + "_" + tag;
        String count = SP.getBundleData(SHOW_COUNT, key);
        // Trace: with key "p1_t" unset, the count becomes "1", and a stored "4" becomes "5";
        // synchronized stops two shows in this process from reading the same count.
        SP.setBundleData(SHOW_COUNT, key, String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
    }
}
