/*
 * Drives SurfaceTextureYuvCapture, which hands the sink NV12 byte buffers, through its lifecycle.
 * It checks the frame format, stride and buffer size, timestamps, resolution and frame-size
 * changes, and which frames its queue drops when the sink is slow. It also checks failure on a
 * refused display and that its two threads end on release.
 */
package video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Surface;

import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureYuvCaptureTest {
    RecordingSink sink = new RecordingSink();
    SurfaceTextureYuvCapture capture = new SurfaceTextureYuvCapture();

    @Test
    public void nv12FramesReachTheSinkOnlyWhileStarted() throws Exception {
        assertTrue(capture.init(RuntimeEnvironment.getApplication(), sink, RecordingSink.session(40, 32, Surface.ROTATION_90)));
        assertEquals("before start", 0, sink.countFor(200));

        long start = System.currentTimeMillis();
        capture.start();
        GameVideoFrame frame = sink.next();
        assertEquals(GameVideoFrame.PixelFormat.NV12, frame.format);
        assertEquals(40, frame.width);
        assertEquals(32, frame.height);
        // The row stride is 48 for a 40-pixel width, and the buffer is sized by the stride: 48 *
        // 32 * 3 / 2 = 2304 bytes.
        assertEquals(48, frame.stride);
        assertEquals(48 * 32 * 3 / 2, frame.buffer.capacity());
        assertEquals(270, frame.rotation);
        // Timestamps are wall-clock nanoseconds: converted to milliseconds they are no earlier
        // than the moment start was called.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(frame.timestamp) >= start);
        // The readback here is black: BT.601 gives luma 16 and chroma 128.
        assertEquals(16, frame.buffer.get(0));
        // The chroma plane begins after stride * height = 48 * 32 = 1536 luma bytes.
        assertEquals((byte) 128, frame.buffer.get(48 * 32));

        // Sleeping and then clearing drops frames made at the old size before the next one is
        // taken.
        capture.updateResolution(16, 8);
        Thread.sleep(200);
        sink.frames.clear();
        frame = sink.next();
        assertEquals(16, frame.width);
        assertEquals(8, frame.height);
        // At 16 wide the stride equals the width, so the buffer is 16 * 8 * 3 / 2 = 192 bytes.
        assertEquals(16 * 8 * 3 / 2, frame.buffer.capacity());

        capture.setFrameSize(32, 16, Surface.ROTATION_90);
        Thread.sleep(200);
        sink.frames.clear();
        frame = sink.next();
        assertEquals(32, frame.width);
        assertEquals(16, frame.height);

        capture.stop();
        Thread.sleep(100);
        assertEquals("after stop", 0, sink.countFor(200));
        capture.release();
    }

    @Test
    public void aFullQueueDropsTheNewestFrames() throws Exception {
        CountDownLatch unblock = new CountDownLatch(1);
        List<Long> timestamps = new CopyOnWriteArrayList<>();
        // The sink blocks on its first frame until the latch opens, so every later frame has to
        // wait in the capture's queue.
        capture.init(RuntimeEnvironment.getApplication(), (frame, captureElapse, convertElapse) -> {
            timestamps.add(TimeUnit.NANOSECONDS.toMillis(frame.timestamp));
            try {
                unblock.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, RecordingSink.session(16, 16, Surface.ROTATION_0));
        capture.start();
        // The sink holds the first frame while the screen goes on at 60 fps.
        Thread.sleep(600);
        capture.stop();
        long stopped = System.currentTimeMillis();
        unblock.countDown();
        // Gives the queued frames time to drain into the sink once it is unblocked.
        Thread.sleep(300);
        // The held frame, then the six that filled the queue: the first ones after it.
        assertEquals(7, timestamps.size());
        // The last delivered frame was captured more than 200 ms before stop. At 60 fps six frames
        // span about 100 ms, so the queue kept the frames right after the held one and dropped all
        // that came in the rest of the 600 ms.
        assertTrue(timestamps.get(6) < stopped - 200);
        capture.release();
    }

    @Test
    @Config(shadows = RefusingDisplayControl.class)
    public void initFailsWhenTheDisplayIsRefused() {
        assertFalse(capture.init(RuntimeEnvironment.getApplication(), sink, RecordingSink.session(16, 16, Surface.ROTATION_0)));
        capture.release();
    }

    @Test
    public void releaseEndsTheThreads() throws Exception {
        // The unused capture is released before the threads are listed, so only threads that the
        // second capture starts are counted.
        capture.release();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SurfaceTextureYuvCapture second = new SurfaceTextureYuvCapture();
        second.init(RuntimeEnvironment.getApplication(), sink, RecordingSink.session(16, 16, Surface.ROTATION_0));
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        // Threads with other names are ignored; init is expected to start exactly these two.
        started.removeIf(thread -> !thread.getName().matches("pushFrameThread|RenderTextureCaptureThread"));
        assertEquals(2, started.size());

        second.release();
        // Checked right after release with no wait, so release has to return only after both
        // threads have ended.
        for (Thread thread : started) {
            assertFalse(thread.getName(), thread.isAlive());
        }
    }
}
