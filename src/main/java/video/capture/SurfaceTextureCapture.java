/*
 * Feeds images drawn into an OES texture to a FrameSink as texture frames, with no pixel copy. The
 * constructor starts a video-priority HandlerThread and builds an EglCore and a texture on it.
 * init then wraps that texture in a SurfaceTexture and Surface and binds the Surface to a display
 * token through configureDisplay. Each image arriving on the handler thread is latched and pushed,
 * and frameTicker re-sends the latest texture every frameIntervalMs until the next image arrives.
 * Frames go out only between start and stop, and setFrameSize queues a display rebuild on the same
 * thread.
 */
package video.capture;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;

import app.stream.rtc.FrameSink;

import app.stream.report.ErrorReporter;

import video.stream.engine.config.StreamSession;
import video.stream.engine.config.VideoConfig;

import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 输入方式为 SurfaceTexture
 */
public class SurfaceTextureCapture implements VideoSource {

    Context context = null;
    Surface surface = null;
    FrameSink frameSink = null;
    StreamSession session;

    IBinder display;
    EglCore glRenderer;
    int textureId;
    SurfaceTexture surfaceTexture;
    Thread thread = null;

    /**
     * Written by start and stop on the caller's thread and read by pushFrame on the handler
     * thread, hence volatile; while false, images still latch but nothing reaches the sink.
     */
    private volatile boolean running = false;

    /**
     * Bound to captureThread's looper; GL setup, frame callbacks, the ticker and rotation updates
     * all run through it, on the thread where initGl made the EGL context current.
     */
    SurfaceCaptureHandler handler;
    final HandlerThread captureThread;

    /**
     * Static, so shared by every instance; it is both the delay before the first re-send after a
     * real image and the period of frameTicker.
     */
    private static long frameIntervalMs = 50; // 20 fps
    private long lastFrameTime = System.currentTimeMillis();

    private int rotation = 0;
    private int width;
    private int height;
    /**
     * The same array object goes out with every frame and is overwritten by getTransformMatrix on
     * the next push.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Set by setFrameSize and cleared with getAndSet by rotationUpdater, so several posts in a row
     * rebuild the display once.
     */
    private final AtomicBoolean rotationChanged = new AtomicBoolean();

    FramePool.FpsCounter recordStateListener;

    @Override
    public EGLContext getEGLContext() {
        return glRenderer.getContext();
    }

    /**
     * GL setup finishes before the constructor returns, so textureId is already set when the log
     * line reads it and when init wraps it.
     */
    public SurfaceTextureCapture() {
        captureThread = new HandlerThread("TextureCaptureThread", Process.THREAD_PRIORITY_VIDEO);
        if (handler == null) {
            captureThread.start();
            handler = new SurfaceCaptureHandler(captureThread.getLooper());
        }
        initGl();
        Logger.i("ByteStreamingSDK", "SurfaceTextureCapture textureid " + textureId);
    }

    /**
     * The block runs on the handler thread through BlockingRunnable.postAndWait, so the context is
     * created and made current on the thread that later calls updateTexImage.
     */
    private void initGl() {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                glRenderer = new EglCore(2);
                glRenderer.makeCurrent();
                textureId = glRenderer.createTexture();
            }
        });
        blockingRunnable.postAndWait(handler, 0);
    }

    SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            lastFrameTime = System.currentTimeMillis();
            try {
                // updateTexImage needs the texture's GL context current on the calling thread,
                // which is why the listener runs on handler; failures are swallowed and the frame
                // still goes out with the previously latched image.
                surfaceTexture.updateTexImage();
            } catch (Exception ignored) {
            }
            pushFrame(0);
            // Removing before re-posting keeps one ticker pending, so it fires only after a full
            // frameIntervalMs with no new image: images every 33 ms never let it run, and after
            // the last image it repeats every 50 ms.
            handler.removeCallbacks(frameTicker);
            handler.postDelayed(frameTicker, frameIntervalMs);
        }
    };

    // Keeps pushing frames every frameIntervalMs while no new frame arrives
    Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            pushFrame(0);
            // Reposts itself, so it keeps running until a new image removes it or the looper
            // quits.
            handler.postDelayed(this, frameIntervalMs);
        }
    };

    /**
     * capturedElapse becomes the sink's second argument; both callers pass 0, and the third
     * argument is always 0 here.
     */
    private void pushFrame(long capturedElapse) {
        if (frameSink == null)
            return;
        if (!running)
            return;

        // Each push builds a new frame that carries only the texture id, its EGL context and
        // transform, no pixel buffer; stride is set equal to width.
        GameVideoFrame frameInfo = new GameVideoFrame();
        frameInfo.width = width;
        frameInfo.stride = width;
        frameInfo.height = height;
        frameInfo.format = GameVideoFrame.PixelFormat.TEXTURE_OES;
        frameInfo.rotation = rotationToDegrees(rotation);
        frameInfo.eglContext14 = getEGLContext();
        // Timestamp is the wall-clock push time in nanoseconds, not the SurfaceTexture's own image
        // time; 1,700 ms becomes 1,700,000,000 ns.
        frameInfo.timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        surfaceTexture.getTransformMatrix(transformMatrix);
        frameInfo.transform = transformMatrix;
        frameInfo.textureId = textureId;
        frameSink.onVideoFrame(frameInfo, capturedElapse, 0);
    }

    /**
     * Returns 360 minus the constant's angle: ROTATION_90 gives 270 and ROTATION_270 gives 90,
     * while ROTATION_0 and any unknown value give 0.
     */
    private int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 90;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    @Override
    public boolean init(Context context, FrameSink frameSink, StreamSession session) {
        this.context = context;
        this.frameSink = frameSink;
        this.session = session;

        VideoConfig videoArgs = session.getVideoConfig();
        Rect videoViewport = videoArgs.getViewport();

        Rect configurationSize = videoArgs.getCaptureRegion().toRect();
        Rect cropRect = videoArgs.getCropRegion().toRect();
        int newRotation = videoArgs.getRotation();
        int flipMode = session.getFlipMode();

        width = configurationSize.width();
        height = configurationSize.height();
        rotation = newRotation;

        try {
            display = newDisplay();
            surfaceTexture = new SurfaceTexture(textureId);

            // Registering with handler makes callbacks arrive on the GL thread rather than on an
            // arbitrary one.
            surfaceTexture.setOnFrameAvailableListener(frameAvailableListener, handler);
            surfaceTexture.setDefaultBufferSize(width, height);
            surface = new Surface(surfaceTexture);

            if (display == null || surface == null) {
                Logger.i("ByteStreamingSDK", "input surface " + surface + " display " + display);
                ErrorReporter.report("error", "error input surface " + surface + " display " + display);
                return false;
            }

            Logger.i("ByteStreamingSDK", "input surface " + surface + " mDisplay:" + display + " rotation:" + rotation
                    + " width:" + width + " height:" + height);

            configureDisplay(display, surface, newRotation, videoViewport, cropRect, flipMode);

            recordStateListener = new FramePool.FpsCounter("RTC");

            return true;
        } catch (Exception e) {
            stop();
            Logger.i("ByteStreamingSDK", "Exception: " + e.toString());
            e.printStackTrace();
            ErrorReporter.report("error", "Exception: SurfaceTextureCapture init");
        }

        return false;
    }

    @Override
    public void start() {
        // Only gates pushFrame; the listener keeps latching images and rescheduling the ticker
        // while stopped.
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void release() {
        Logger.i("ByteStreamingSDK", "SurfaceTextureCapture destory display:" + display + " surface:" + surface);
        if (display != null) {
            DisplayBinder.destroyDisplay(display);
        }
        if (surface != null) {
            surface.release();
        }
        if (thread != null) {
            thread.interrupt();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (textureId > 0) {
            BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    Logger.i("ByteStreamingSDK", "release opengl " + textureId);
                    glRenderer.deleteTexture(textureId);
                    glRenderer.release();
                }
            });
            blockingRunnable.postAndWait(handler, 0);
        }

        if (captureThread != null) {
            // quitSafely lets messages already due run and discards delayed ones, so a pending
            // frameTicker post is dropped.
            captureThread.quitSafely();
        }
    }

    public static IBinder newDisplay() {
        return DisplayBinder.createDisplay("CloudGameJavaImageReader", true);
    }

    public static void destroyDisplay(IBinder display) {
        DisplayBinder.destroyDisplay(display);
    }

    /**
     * The three setters run between openTransaction and closeTransaction; the finally closes the
     * transaction even if a setter throws.
     */
    public static void configureDisplay(IBinder display, Surface streamingAgentSurface, int rotation, Rect viewport,
                                        Rect cropRect, int flipMode) {
        DisplayBinder.openTransaction();
        try {
            DisplayBinder.setDisplaySurface(display, streamingAgentSurface);
            DisplayBinder.setDisplayProjection(display, rotation, viewport, cropRect);
            DisplayBinder.setDisplayLayerStack(display, 0);
        } finally {
            DisplayBinder.closeTransaction();
        }
    }


    private class SurfaceCaptureHandler extends Handler {

        public SurfaceCaptureHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Runs on handler. Instead of reprojecting in place it destroys the display, creates a new one
     * bound to the same surface with the session's current viewport, crop and rotation, and only
     * then updates the rotation that pushFrame reports.
     */
    Runnable rotationUpdater = new Runnable() {
        @Override
        public void run() {
            if (rotationChanged.getAndSet(false)) {
                DisplayBinder.destroyDisplay(display);
                display = newDisplay();
                VideoConfig videoArgs = session.getVideoConfig();
                Rect videoViewport = videoArgs.getViewport();
                Rect cropRect = videoArgs.getCropRegion().toRect();
                int newRotation = videoArgs.getRotation();
                int flipMode = session.getFlipMode();

                configureDisplay(display, surface, newRotation, videoViewport, cropRect, flipMode);
                rotation = newRotation;
                Logger.i("ByteStreamingSDK", "mRotation " + rotation);
            }
        }
    };

    @Override
    public void setFrameSize(int width, int height, int newRotation) {
        Logger.i("ByteStreamingSDK", "onRotationChanged " + newRotation);
        this.width = width;
        this.height = height;
        surfaceTexture.setDefaultBufferSize(width, height);
        rotationChanged.set(true);
        handler.post(rotationUpdater);
    }
}
