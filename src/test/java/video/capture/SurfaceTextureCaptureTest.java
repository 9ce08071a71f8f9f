/*
 * Drives SurfaceTextureCapture through init, start, stop and release against Robolectric's display
 * shadows. It checks texture frames with their size and rotation, the idle ticker that repeats
 * frames of a still screen, the rebuilt display after a resize, and failure when virtual displays
 * are refused.
 */
package video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;
import android.view.Surface;

import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import compositor.ShadowDisplayControl;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureCaptureTest {
    RecordingSink sink = new RecordingSink();
    SurfaceTextureCapture capture = new SurfaceTextureCapture();

    @After
    public void tearDown() {
        // The screen frame rate is a static setting of the display shadow, and one test sets it to
        // 0, so it is restored to 60 after every test.
        ShadowDisplayControl.setScreenFrameRate(60);
    }

    @Test
    public void textureFramesReachTheSinkOnlyWhileStarted() throws Exception {
        assertTrue(capture.init(RuntimeEnvironment.getApplication(), sink, RecordingSink.session(64, 32, Surface.ROTATION_90)));
        // Frames flow only after start; 200 ms with none shows that init alone sends nothing.
        assertEquals("before start", 0, sink.countFor(200));

        capture.start();
        GameVideoFrame frame = sink.next();
        assertEquals(64, frame.width);
        assertEquals(32, frame.height);
        // Surface.ROTATION_90 arrives at the sink as 270 degrees.
        assertEquals(270, frame.rotation);
        assertEquals(GameVideoFrame.PixelFormat.TEXTURE_OES, frame.format);
        assertEquals(capture.textureId, frame.textureId);
        assertSame(capture.getEGLContext(), frame.eglContext14);
        assertNotNull(frame.transform);

        capture.stop();
        // Lets a frame already under way land before the count window starts.
        Thread.sleep(100);
        assertEquals("after stop", 0, sink.countFor(200));

        capture.release();
        // release ends the capture thread; the join caps the wait at two seconds.
        capture.captureThread.join(2000);
        assertFalse(capture.captureThread.isAlive());
    }

    @Test
    public void idleTickerResendsTheTextureOfAStillScreen() throws Exception {
        ShadowDisplayControl.setScreenFrameRate(0);
        // Started before init, so the still screen's one composition can't come before start.
        capture.start();
        capture.init(RuntimeEnvironment.getApplication(), sink, RecordingSink.session(64, 32, Surface.ROTATION_0));
        sink.next();
        // The still screen composes once; from then on the ticker re-sends every 50 ms of the
        // looper's clock.
        ShadowLooper looper = shadowOf(capture.captureThread.getLooper());
        // Counting from the first frame there is nothing at 49 ms, one resend at 50 ms and two
        // more by 150 ms, three in all.
        looper.idleFor(Duration.ofMillis(49));
        assertEquals(0, sink.frames.size());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, sink.frames.size());
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(3, sink.frames.size());
        capture.release();
    }

    @Test
    public void setFrameSizeRebuildsTheDisplay() throws Exception {
        capture.init(RuntimeEnvironment.getApplication(), sink, RecordingSink.session(64, 32, Surface.ROTATION_0));
        capture.start();
        IBinder first = capture.display;
        capture.setFrameSize(32, 16, Surface.ROTATION_0);
        // Posting an empty task and waiting for it returns once every task queued earlier on the
        // capture handler has run, the display rebuild included.
        new BlockingRunnable(() -> { }).postAndWait(capture.handler, 0);
        assertNotSame(first, capture.display);
        // Frames of the old size still queued are dropped, so the next one comes from the rebuilt
        // display.
        sink.frames.clear();
        GameVideoFrame frame = sink.next();
        assertEquals(32, frame.width);
        assertEquals(16, frame.height);
        // release nulls the texture while frames keep arriving: stopped and drained first.
        capture.stop();
        new BlockingRunnable(() -> { }).postAndWait(capture.handler, 0);
        capture.release();
    }

    @Test
    @Config(shadows = RefusingDisplayControl.class)
    public void initFailsWhenTheDisplayIsRefused() {
        // init returns false instead of throwing when the display is refused, and release still
        // works afterwards.
        assertFalse(capture.init(RuntimeEnvironment.getApplication(), sink, RecordingSink.session(64, 32, Surface.ROTATION_0)));
        capture.release();
    }
}
