package io.dcloud.feature.ad.draw;

/**
 * A draw ad shown in an AdDrawView.
 */
public interface IDrawAd {
    /** Shows the ad in its view. */
    void loadAd();

    /** The ad source's tag, under which its shows are counted. */
    String getTag();
}
