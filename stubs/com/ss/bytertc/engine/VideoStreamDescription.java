// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine;

import android.util.Pair;

public class VideoStreamDescription {
    public final int minKbps;
    public final int maxKbps;
    public final int frameRate;
    /** Width as first, height as second. */
    public final Pair<Integer, Integer> videoSize;

    public VideoStreamDescription(int minKbps, int maxKbps, int frameRate, int width, int height) {
        this.minKbps = minKbps;
        this.maxKbps = maxKbps;
        this.frameRate = frameRate;
        this.videoSize = new Pair<>(width, height);
    }
}
