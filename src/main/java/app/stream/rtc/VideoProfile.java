/*
 * A list of encoder streams, each with a bitrate range, frame rate and size; the example adds
 * exactly one.
 */
package app.stream.rtc;

import java.util.ArrayList;
import java.util.List;

/**
 * The video streams that RtcEngineWrapper.setVideoEncoderConfig turns into an encoder config.
 */
public class VideoProfile {
    public List<VideoStream> streams = new ArrayList<>();

    public static class VideoStream {
        public int minKbps;
        public int maxKbps;
        public int frameRate;
        public int width;
        public int height;

        /**
         * Arguments run minKbps, maxKbps, frameRate, width, height; the example passes 2000, 4000,
         * 30 and the screen size.
         */
        public VideoStream(int minKbps, int maxKbps, int frameRate, int width, int height) {
            this.minKbps = minKbps;
            this.maxKbps = maxKbps;
            this.frameRate = frameRate;
            this.width = width;
            this.height = height;
        }
    }
}
