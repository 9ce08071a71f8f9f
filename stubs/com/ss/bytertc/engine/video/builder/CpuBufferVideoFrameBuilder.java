// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.video.builder;

import com.ss.bytertc.engine.data.VideoPixelFormat;

import java.nio.ByteBuffer;

public class CpuBufferVideoFrameBuilder extends VideoFrameBuilder<CpuBufferVideoFrameBuilder> {

    public CpuBufferVideoFrameBuilder(VideoPixelFormat format) {
        super(format);
    }

    public CpuBufferVideoFrameBuilder setPlaneData(int plane, ByteBuffer data) {
        frame.planeData[plane] = data;
        return this;
    }

    public CpuBufferVideoFrameBuilder setPlaneStride(int plane, int stride) {
        frame.planeStride[plane] = stride;
        return this;
    }

    public CpuBufferVideoFrameBuilder setReleaseCallback(Runnable releaseCallback) {
        frame.releaseCallback = releaseCallback;
        return this;
    }
}
