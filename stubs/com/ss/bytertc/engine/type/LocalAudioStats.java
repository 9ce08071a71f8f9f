// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

public class LocalAudioStats {
    public float audioLossRate;
    public float sendKBitrate;
    public int recordSampleRate;
    public int rtt;
    public int numChannels;
    public int sentSampleRate;
}
