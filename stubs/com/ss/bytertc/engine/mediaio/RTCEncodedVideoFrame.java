// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.mediaio;

import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

public class RTCEncodedVideoFrame {
    public final ByteBuffer buffer;
    public final long timestampUs;
    public final long timestampDtsUs;
    public final int width;
    public final int height;
    public final VideoCodecType videoCodecType;
    public final VideoPictureType videoPictureType;
    public final VideoRotation videoRotation;

    public RTCEncodedVideoFrame(ByteBuffer buffer, long timestampUs, long timestampDtsUs, int width, int height,
                                VideoCodecType videoCodecType, VideoPictureType videoPictureType,
                                VideoRotation videoRotation) {
        this.buffer = buffer;
        this.timestampUs = timestampUs;
        this.timestampDtsUs = timestampDtsUs;
        this.width = width;
        this.height = height;
        this.videoCodecType = videoCodecType;
        this.videoPictureType = videoPictureType;
        this.videoRotation = videoRotation;
    }
}
