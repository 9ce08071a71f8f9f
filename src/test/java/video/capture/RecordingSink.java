/*
 * Test frame sink for the capture classes. It queues a copy of each delivered frame so tests can
 * wait for the next one or count how many arrive in a time window, and it builds the stream
 * session a capture is initialized with.
 */
package video.capture;

import android.graphics.Rect;

import app.stream.rtc.FrameSink;

import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import video.stream.engine.config.StreamSession;
import video.stream.engine.config.VideoConfig;

/** Keeps a copy of each frame, since a capture may reuse its frame object. */
class RecordingSink implements FrameSink {
    final LinkedBlockingQueue<GameVideoFrame> frames = new LinkedBlockingQueue<>();

    /**
     * A session whose display bounds and both regions cover the whole width x height from the
     * origin, with the given Surface rotation.
     */
    static StreamSession session(int width, int height, int rotation) {
        VideoConfig.Region region = new VideoConfig.Region(0, 0, width, height);
        return new StreamSession(new VideoConfig(new Rect(0, 0, width, height), region, region, rotation), 0);
    }

    @Override
    public void onVideoFrame(GameVideoFrame frame, long captureElapse, long convertElapse) {
        // The copy is shallow: buffer and transform are the same objects as the capture's, so
        // their contents may still change after delivery. Only the scalar fields are frozen.
        GameVideoFrame copy = new GameVideoFrame();
        copy.width = frame.width;
        copy.height = frame.height;
        copy.stride = frame.stride;
        copy.format = frame.format;
        copy.rotation = frame.rotation;
        copy.timestamp = frame.timestamp;
        copy.textureId = frame.textureId;
        copy.eglContext14 = frame.eglContext14;
        copy.transform = frame.transform;
        copy.buffer = frame.buffer;
        frames.add(copy);
    }

    GameVideoFrame next() throws InterruptedException {
        // Waits up to three seconds and turns a timeout into a test failure rather than a null.
        GameVideoFrame frame = frames.poll(3, TimeUnit.SECONDS);
        if (frame == null) {
            throw new AssertionError("no frame reached the sink");
        }
        return frame;
    }

    /** Frames that arrive within the next millis. */
    int countFor(long millis) throws InterruptedException {
        // Cleared first, so frames that arrived before the window don't count.
        frames.clear();
        Thread.sleep(millis);
        return frames.size();
    }
}
