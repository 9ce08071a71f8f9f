// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.video.builder;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

/**
 * The setters that CPU and texture frames share; each returns the concrete builder.
 */
public abstract class VideoFrameBuilder<B extends VideoFrameBuilder<B>> {
    final VideoFrame frame;

    VideoFrameBuilder(VideoPixelFormat format) {
        frame = new VideoFrame(format);
    }

    @SuppressWarnings("unchecked")
    B self() {
        return (B) this;
    }

    public B setWidth(int width) {
        frame.width = width;
        return self();
    }

    public B setHeight(int height) {
        frame.height = height;
        return self();
    }

    public B setRotation(VideoRotation rotation) {
        frame.rotation = rotation;
        return self();
    }

    public B setTimeStampUs(long timeStampUs) {
        frame.timeStampUs = timeStampUs;
        return self();
    }

    public B setExternalDataInfo(ByteBuffer externalDataInfo) {
        frame.externalDataInfo = externalDataInfo;
        return self();
    }

    public VideoFrame build() {
        return frame;
    }
}
