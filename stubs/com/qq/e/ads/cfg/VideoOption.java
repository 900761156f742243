/* Stand-in for the GDT ad SDK's video options (an ad service, not rebuilt): what the adapter sets. */
package com.qq.e.ads.cfg;

public class VideoOption {
    public final boolean autoPlayMuted;
    public final boolean enableUserControl;

    private VideoOption(Builder builder) {
        autoPlayMuted = builder.autoPlayMuted;
        enableUserControl = builder.enableUserControl;
    }

    public static class Builder {
        private boolean autoPlayMuted = true;
        private boolean enableUserControl;

        public Builder setAutoPlayMuted(boolean muted) {
            autoPlayMuted = muted;
            return this;
        }

        public Builder setEnableUserControl(boolean enable) {
            enableUserControl = enable;
            return this;
        }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
