// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine;

public class VideoEncoderConfig {
    public final int width;
    public final int height;
    public final int frameRate;
    public final int maxBitrate;
    public final int minBitrate;

    public VideoEncoderConfig(int width, int height, int frameRate, int maxBitrate, int minBitrate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
    }

    @Override
    public String toString() {
        return "VideoEncoderConfig{" + width + "x" + height + ", frameRate=" + frameRate
                + ", maxBitrate=" + maxBitrate + ", minBitrate=" + minBitrate + '}';
    }
}
