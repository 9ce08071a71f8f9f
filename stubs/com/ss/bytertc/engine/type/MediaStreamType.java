// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

public enum MediaStreamType {
    RTC_MEDIA_STREAM_TYPE_AUDIO(1),
    RTC_MEDIA_STREAM_TYPE_VIDEO(2),
    RTC_MEDIA_STREAM_TYPE_BOTH(3);

    private final int value;

    MediaStreamType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
