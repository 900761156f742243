/* Stand-in for the maker's image loader's failure reason (no registry serves it). */
package com.nostra13.dcloudimageloader.core.assist;

public class FailReason {
    /** What went wrong; null when the data was no image. */
    public final Throwable cause;

    public FailReason(Throwable cause) {
        this.cause = cause;
    }
}
