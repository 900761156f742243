/*
 * Holds the name of the SP bundle that the ad code uses for its settings.
 */
package io.dcloud.feature.ad.dcloud;

public class ADHandler {
    /** The name of the ad settings bundle in SP. */
    public static final String AdTag = "ad_settings";
}
