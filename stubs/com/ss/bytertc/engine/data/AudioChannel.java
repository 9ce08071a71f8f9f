// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.data;

public enum AudioChannel {
    AUDIO_CHANNEL_MONO(1),
    AUDIO_CHANNEL_STEREO(2);

    private final int value;

    AudioChannel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AudioChannel fromId(int id) {
        for (AudioChannel v : values()) {
            if (v.value == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("no AudioChannel " + id);
    }
}
