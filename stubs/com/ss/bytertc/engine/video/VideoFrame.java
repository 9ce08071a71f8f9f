// Stand-in for the RTC SDK (see README): only what this library calls.
package com.ss.bytertc.engine.video;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

/**
 * A frame as the builders in video.builder make it: CPU frames carry planes and strides,
 * texture frames an EGL context, texture id and matrix.
 */
public class VideoFrame {
    public final VideoPixelFormat pixelFormat;
    public int width;
    public int height;
    public VideoRotation rotation;
    public long timeStampUs;
    public ByteBuffer externalDataInfo;
    public final ByteBuffer[] planeData = new ByteBuffer[3];
    public final int[] planeStride = new int[3];
    public Runnable releaseCallback;
    public EGLContext eglContext;
    public int textureId;
    public float[] textureMatrix;
    public long glSync;

    public VideoFrame(VideoPixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    /** Called by the engine once it is done with the frame. */
    public void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
