// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.data;

public enum VideoRotation {
    VIDEO_ROTATION_0(0),
    VIDEO_ROTATION_90(90),
    VIDEO_ROTATION_180(180),
    VIDEO_ROTATION_270(270);

    private final int value;

    VideoRotation(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static VideoRotation fromId(int id) {
        for (VideoRotation v : values()) {
            if (v.value == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("no VideoRotation " + id);
    }
}
