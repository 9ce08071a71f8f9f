/*
 * Contract for screen captures: init with a context, sink and session, then start, stop and
 * release in that order. Frames reach the sink between start and stop, either as buffers or as
 * textures of getEGLContext.
 */
package video.capture;

import android.content.Context;
import android.opengl.EGLContext;

import app.stream.rtc.FrameSink;

import video.stream.engine.config.StreamSession;

/**
 * A screen capture that hands frames to a FrameSink between start and stop.
 */
public interface VideoSource {
    /** The context of the textures in the frames, or null when the frames carry buffers. */
    EGLContext getEGLContext();

    /**
     * Returns whether setup succeeded; the session supplies the first video config and flip mode.
     */
    boolean init(Context context, FrameSink frameSink, StreamSession session);

    void start();

    void stop();

    void release();

    /**
     * Takes width x height as the frame size and rebuilds the display with the session's current
     * video config.
     */
    void setFrameSize(int width, int height, int rotation);
}
