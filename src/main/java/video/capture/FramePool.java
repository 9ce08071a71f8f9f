/*
 * Recycles FrameInfo objects along with their buffers. A producer calls acquire and allocates a
 * new frame when it gets null, and consumers hand frames back with release. Both run under the
 * instance lock. FpsCounter separately logs how many frames and drops each named stream saw per
 * period.
 */
package video.capture;

import com.volcengine.cloudgame.cgengine.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Keeps converted frames for reuse, so their buffers are not allocated for every frame.
 */
public class FramePool {
    private final int capacity;
    private final ArrayDeque<FrameInfo> free = new ArrayDeque<>();

    public FramePool(int capacity) {
        this.capacity = capacity;
    }

    /** A pooled frame, or null when none is free. */
    public synchronized FrameInfo acquire() {
        // poll takes from the front, where push adds, so the most recently released frame is
        // reused first.
        return free.poll();
    }

    /** Back into the pool, which keeps at most capacity frames. */
    public synchronized void release(FrameInfo info) {
        // Past capacity the frame is not kept and is left to the garbage collector; a capacity of
        // 0 pools nothing.
        if (free.size() < capacity) {
            free.push(info);
        }
    }

    public static class FrameInfo {
        public ByteBuffer buffer;
        public int stride;
        public int width;
        public int height;
        public int format;
        public int rotation;
        /** Milliseconds. */
        public long timeStamp;
        public long captureElapse;
        public long convertElapse;
    }

    /**
     * Logs the frames and drops of each second under its name and label.
     */
    public static class FpsCounter {
        private final String name;
        private volatile String label = "";
        /**
         * frames, drops and periodStart are guarded by the instance lock; label is volatile
         * instead, because setLabel is not synchronized.
         */
        private int frames = 0;
        private int drops = 0;
        private long periodStart = System.currentTimeMillis();

        public FpsCounter(String name) {
            this.name = name;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public synchronized void onFrame() {
            frames++;
            logWhenDue();
        }

        public synchronized void onDrop() {
            drops++;
            logWhenDue();
        }

        /**
         * Runs only when a frame or drop is counted, so an idle period logs nothing and a period
         * can run past 1000 ms; the counts are raw, not scaled to a second. For example, 30 frames
         * and 2 drops within the period log fps 30 drops 2, including the event that triggered the
         * log.
         */
        private void logWhenDue() {
            long now = System.currentTimeMillis();
            if (now - periodStart >= 1000) {
                Logger.i("ByteStreamingSDK", name + " " + label + " fps " + frames + " drops " + drops);
                frames = 0;
                drops = 0;
                periodStart = now;
            }
        }
    }
}
