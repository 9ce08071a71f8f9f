/*
 * Holds encoder settings. It has two static defaults shared by every instance, per-instance audio
 * settings and a list of video stream descriptions. Each description carries a size, a frame rate,
 * a bitrate range, and scale and codec choices stored as plain int constants from nested holder
 * classes. The description list is the type that NativeFunctions.setVideoEncodeConfigure accepts.
 * Both toString methods build log text, and the outer one prints the list through each
 * description's toString.
 */
package com.volcengine.cloudgame.cgengine;

import java.util.ArrayList;
import java.util.List;

public class EncodeConfigure {
    /**
     * Static, so a change here is seen by every reader, not by one configuration only.
     */
    public static int mFps = 30;
    public static int mKbps = 4000;

    public int frameType = 0;
    public int audioBitrate = 128;
    public int audioSampleRate = 48000;
    public List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();

    public static class VideoStreamDescription {
        /**
         * Plain int constants rather than an enum, so the int fields accept any value and nothing
         * here checks the range.
         */
        public class ScaleMode {
            public static final int Auto = 0;
            public static final int Stretch = 1;
            public static final int FitWithCropping = 2;
            public static final int FitWithFilling = 3;
        }
        // 编码模式
        // HARDWARE: 硬编码
        // SOFTWARE: 软编码
        public class CodecMode {
            public static final int Auto = 0;
            public static final int HardwareMode = 1;
            public static final int SoftwareMode = 2;
        }
        // 编码方式
        public class CodecName {
            public static final int Auto = 0;
            public static final int H264 = 1;
            public static final int H265 = 2;
        }
        public int width;
        public int height;
        public int frameRate;
        public int minKbps;
        public int maxKbps;
        public int scaleMode = ScaleMode.Auto;
        public int codecName;   // 编码器类型
        public int codecMode;   // 编码模式

        /**
         * Arguments come max before min and are stored unchecked, so new
         * VideoStreamDescription(1280, 720, 30, 4000, 1000) gives maxKbps 4000 and minKbps 1000.
         */
        public VideoStreamDescription(int videoWidth, int videoHeight, int fps, int videoMaxBitrateKbps, int videoMinBitrateKbps) {
            this.width = videoWidth;
            this.height = videoHeight;
            this.frameRate = fps;
            this.maxKbps = videoMaxBitrateKbps;
            this.minKbps = videoMinBitrateKbps;
            this.scaleMode = ScaleMode.Auto;
            this.codecName = CodecName.H264;
            this.codecMode = CodecMode.HardwareMode;
        }

        @Override
        public String toString() {
            // Leaves out scaleMode, codecName and codecMode.
            return "VideoStreamDescription{" +
                    "videoSize=" + width + "x" + height +
                    ", frameRate=" + frameRate +
                    ", maxKbps=" + maxKbps +
                    ", minKbps=" + minKbps +
                    '}';
        }
    }

    @Override
    public String toString() {
        return " frameType:" + frameType +
                " audioBitrate:" + audioBitrate +
                " audioSampleRate:" + audioSampleRate +
                " VideoStreamDescription:" + videoStreamDescriptions;
    }
}
