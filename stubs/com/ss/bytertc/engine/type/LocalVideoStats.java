// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.type;

public class LocalVideoStats {
    public float sentKBitrate;
    public int inputFrameRate;
    public int sentFrameRate;
    public int encoderOutputFrameRate;
    public float videoLossRate;
    public int rtt;
    public int encodedBitrate;
    public int encodedFrameWidth;
    public int encodedFrameHeight;
    public int encodedFrameCount;
    public int codecType;
}
