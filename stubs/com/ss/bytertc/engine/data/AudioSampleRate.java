// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.data;

public enum AudioSampleRate {
    AUDIO_SAMPLE_RATE_8000(8000),
    AUDIO_SAMPLE_RATE_16000(16000),
    AUDIO_SAMPLE_RATE_32000(32000),
    AUDIO_SAMPLE_RATE_44100(44100),
    AUDIO_SAMPLE_RATE_48000(48000);

    private final int value;

    AudioSampleRate(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AudioSampleRate fromId(int id) {
        for (AudioSampleRate v : values()) {
            if (v.value == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("no AudioSampleRate " + id);
    }
}
