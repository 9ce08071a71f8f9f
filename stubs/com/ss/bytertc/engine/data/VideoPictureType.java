// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.data;

public enum VideoPictureType {
    VIDEO_PICTURE_TYPE_UNKNOWN(0),
    VIDEO_PICTURE_TYPE_I(1),
    VIDEO_PICTURE_TYPE_P(2),
    VIDEO_PICTURE_TYPE_B(3);

    private final int value;

    VideoPictureType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static VideoPictureType fromId(int id) {
        for (VideoPictureType v : values()) {
            if (v.value == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("no VideoPictureType " + id);
    }
}
