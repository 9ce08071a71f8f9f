// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.utils;

import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;

/**
 * 16-bit PCM: buffer holds samples * channels * 2 bytes.
 */
public class AudioFrame {
    public final byte[] buffer;
    public final int samples;
    public final AudioSampleRate sampleRate;
    public final AudioChannel channel;

    public AudioFrame(byte[] buffer, int samples, AudioSampleRate sampleRate, AudioChannel channel) {
        this.buffer = buffer;
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channel = channel;
    }
}
