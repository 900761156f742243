package io.dcloud.feature.ad;

/** The ad a caller hands to a draw-ad adapter. */
public interface IAdEntry {
    /** The ad source's own ad position id. */
    String getAdpid();

    /** The ad position id under which its shows are counted. */
    String getDcloudAdpid();
}
