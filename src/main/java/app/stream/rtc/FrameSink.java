/*
 * Callback through which a capture hands each frame, with its capture and conversion times, to the
 * caller.
 */
package app.stream.rtc;

import com.volcengine.cloudgame.videocapture.GameVideoFrame;

/**
 * Receives the frames of a video capture; implemented by the library's caller.
 */
public interface FrameSink {
    void onVideoFrame(GameVideoFrame frame, long captureElapse, long convertElapse);
}
