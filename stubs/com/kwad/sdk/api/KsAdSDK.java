/* Stand-in for the KS ad SDK (an ad service, not rebuilt): never initialised here, so its app id is null. */
package com.kwad.sdk.api;

public class KsAdSDK {
    public static String getAppId() {
        return null;
    }
}
