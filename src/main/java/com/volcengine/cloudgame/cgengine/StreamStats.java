/*
 * A plain mutable holder for one local send-stats report, split into an audio part and a video
 * part. The example reads only the video part's encoded size, sent frame rate and sent bitrate.
 */
package com.volcengine.cloudgame.cgengine;

/**
 * Local stream stats as RtcEventHandler passes them on: a holds the audio part, b_4 the video
 * part; either stays null when the engine reported none.
 */
public class StreamStats {
    public AudioStats a;
    public VideoStats b_4;

    public static class AudioStats {
        public float audioLossRate;
        public float sendKBitrate;
        public int recordSampleRate;
        public int rtt;
        public int numChannels;
        public int sentSampleRate;
    }

    public static class VideoStats {
        /**
         * A float, unlike most counters here, so readers round it for display.
         */
        public float sentKBitrate;
        public int inputFrameRate;
        public int sentFrameRate;
        public int encoderOutputFrameRate;
        public int targetKBitrate;
        public int targetFrameRate;
        public float videoLossRate;
        public int rtt;
        public int encodedBitrate;
        public int encodedFrameWidth;
        public int encodedFrameHeight;
        public int encodedFrameCount;
        public int codecType;
    }
}
