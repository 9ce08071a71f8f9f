/*
 * Converts images drawn into an OES texture into YUV byte buffers (NV12, or I420 when format is
 * not NV12) and hands them to a FrameSink from a separate thread. A render HandlerThread owns the
 * EGL context, texture and TextureToYUV converter; init sets these up, binds a Surface over the
 * texture to a display token and starts pushThread. Each image is latched and converted on the
 * render thread into a pooled FrameInfo, then offered to a bounded queue, and dropped when the
 * queue is full. pushThread polls that queue and forwards frames, and FrameInfo objects cycle
 * between framePool, frameQueue and lastFrame.
 */
package video.capture;

import android.annotation.TargetApi;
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

import video.stream.engine.config.ScreenSize;
import video.stream.engine.config.StreamSession;
import video.stream.engine.config.VideoConfig;

import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;
import com.volcengine.cloudgame.utils.TextureToYUV;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(21)
public class SurfaceTextureYuvCapture implements VideoSource {

    Context context = null;
    Surface surface = null;
    FrameSink frameSink = null;
    IBinder display;
    StreamSession session;

    private YuvCaptureHandler handler;
    private final HandlerThread renderThread;
    private Thread pushThread = null;
    private final LinkedBlockingDeque<FramePool.FrameInfo> frameQueue;
    private final FramePool framePool;
    /**
     * Bounds frameQueue and sizes framePool; while the queue already holds six frames each newly
     * converted frame is dropped.
     */
    private final int maxQueueSize = 6;
    /**
     * One frame object reused for every push; only pushThread writes it, inside
     * pushFrameToEncoder.
     */
    private final GameVideoFrame frameInfo = new GameVideoFrame();
    private FramePool.FpsCounter outputListener;
    FramePool.FpsCounter recordStateListener;

    /**
     * Gates conversion in the listener; volatile because start and stop write it on other threads.
     */
    private volatile boolean running = false;
    /**
     * Keeps pushThread's loop alive; cleared by release so the loop ends after its current poll.
     */
    private volatile boolean pushing = false;
    private boolean ready = true;

    EglCore glRenderer;
    private int textureId;
    SurfaceTexture surfaceTexture;
    private TextureToYUV yuvConverter;
    /**
     * Frame most recently handed to the sink; it returns to the pool only when the next frame has
     * been sent, so its buffer is not refilled while it is still the latest frame out.
     */
    private FramePool.FrameInfo lastFrame = null;

    /**
     * Guards display and surface between init, release and rotationUpdater, which run on different
     * threads.
     */
    private final Object displayLock = new Object();
    /**
     * Row stride the converter reports when built; frame buffers are sized as stride * height * 3
     * / 2 bytes.
     */
    private int yuvStride = 0;

    private int width = 0;
    private int height = 0;
    private int rotation = 0;
    private int format = TextureToYUV.FORMAT_NV12;
    private boolean inited = false;
    private int cropMode = 0;
    private final AtomicBoolean rotationChanged = new AtomicBoolean();

    /**
     * Only starts the render thread; GL setup waits for init, which knows the capture size the
     * converter needs.
     */
    public SurfaceTextureYuvCapture() {
        renderThread = new HandlerThread("RenderTextureCaptureThread", Process.THREAD_PRIORITY_VIDEO);
        frameQueue = new LinkedBlockingDeque<>(maxQueueSize);
        framePool = new FramePool(maxQueueSize);
        if (handler == null) {
            renderThread.start();
            handler = new YuvCaptureHandler(renderThread.getLooper());
        }
    }

    /**
     * Runs on the render thread and waits for it; the EglCore and texture are created once, while
     * configureSize may rebuild the converter on every call.
     */
    private void initGlResources(int newWidth, int newHeight) {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                Logger.i("ByteStreamingSDK", "init opengl width:" + newWidth + " height:" + newHeight);
                if (glRenderer == null) {
                    glRenderer = new EglCore(3);
                    glRenderer.makeCurrent();
                    textureId = glRenderer.createTexture();
                }

                configureSize(newWidth, newHeight);
            }
        });
        blockingRunnable.postAndWait(handler, 0);
    }

    /**
     * Runs on the render thread with the context current. With cropMode 0 the requested size is
     * kept; otherwise it is cut to the aspect ratio of ScreenSize.getOversize(), comparing cross
     * products to avoid division. With oversize 1920x1080, a 1920x1200 request gives 2,073,600 <
     * 2,304,000, so height becomes 1920*1080/1920 = 1080.
     */
    private void configureSize(int newWidth, int newHeight) {
        boolean sizeChanged = false;
        if (cropMode == 0) {
            if (width != newWidth || height != newHeight) {
                this.width = newWidth;
                this.height = newHeight;
                sizeChanged = true;
            }
        } else {
            int oversizeWidth = ScreenSize.getOversize().x;
            int oversizeHeight = ScreenSize.getOversize().y;

            // With the same oversize, a 2400x1080 request gives 2,592,000 > 2,073,600, so width
            // becomes 1920*1080/1080 = 1920; integer division truncates any remainder.
            if (newWidth * oversizeHeight > oversizeWidth * newHeight) {
                // 横向溢出
                newWidth = oversizeWidth * newHeight / oversizeHeight;
            } else if (newWidth * oversizeHeight < oversizeWidth * newHeight) {
                // 纵向溢出
                newHeight = newWidth * oversizeHeight / oversizeWidth;
            }

            if (width != newWidth || height != newHeight) {
                this.width = newWidth;
                this.height = newHeight;
                sizeChanged = true;
            }
        }

        // The converter is rebuilt only when none exists or the effective size changed; the old
        // one has its no-argument a() called before it is dropped.
        if (yuvConverter == null || sizeChanged) {
            if (yuvConverter != null) {
                yuvConverter.a();
                yuvConverter = null;
            }
            glRenderer.makeCurrent();
            yuvConverter = new TextureToYUV();
            // The returned value is kept as yuvStride and sizes every frame buffer allocated in
            // the listener.
            yuvStride = yuvConverter.a(glRenderer.getDisplayHandle(), width, height, format);
            Logger.i("ByteStreamingSDK", "SurfaceTextureToYUVCapture stride " + yuvStride + " foramt " + format
                    + " oversizeWidth " + ScreenSize.getOversize().x + " oversizeHeight "
                    + ScreenSize.getOversize().y + " targetWidth " + width + " targetHeight " + height);
        }
    }

    SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {

            long captureStartTimeMillis = System.currentTimeMillis();
            // glRenderer is null after release, so callbacks arriving late return here.
            if (glRenderer == null || surfaceTexture == null) {
                return;
            }
            glRenderer.makeCurrent();
            try {
                // The image is latched before the running check, so it is consumed even while
                // stopped and only conversion is skipped.
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                Logger.e("ByteStreamingSDK", "Error calling updateTexImage " + e.toString());
            }

            if (!running)
                return;

            // A pool miss creates a fresh FrameInfo, so frames are still produced when the pool is
            // empty.
            FramePool.FrameInfo info = framePool.acquire();
            if (info == null) {
                info = new FramePool.FrameInfo();
            }
            info.stride = yuvStride;
            info.height = height;
            info.width = width;
            // NV12 and I420 both take 1.5 bytes per pixel of stride: stride 1280 and height 720
            // give 1280*720*3/2 = 1,382,400 bytes. A buffer of any other capacity, as after a size
            // change, is replaced.
            int bufferSize = info.stride * info.height * 3 / 2;
            if (info.buffer == null || info.buffer.capacity() != bufferSize) {
                info.buffer = ByteBuffer.allocateDirect(bufferSize);
            }
            if (format == TextureToYUV.FORMAT_NV12) {
                info.format = GameVideoFrame.PixelFormat.NV12;
            } else {
                info.format = GameVideoFrame.PixelFormat.I420;
            }
            info.rotation = rotationToDegrees(rotation);

            // captureElapse covers latching and filling the header; convertElapse subtracts it
            // from the total, leaving just the time spent around the conversion call.
            info.captureElapse = System.currentTimeMillis() - captureStartTimeMillis;
            info.timeStamp = System.currentTimeMillis();
            glRenderer.makeCurrent();
            yuvConverter.a(textureId, info.buffer);
            info.convertElapse = System.currentTimeMillis() - captureStartTimeMillis - info.captureElapse;

            // offer never blocks; when the queue is full the new frame is counted as a drop and
            // returned to the pool.
            if (!frameQueue.offer(info)) {
                outputListener.onDrop();
                framePool.release(info);
            } else {
                // 正常放入才push
                outputListener.onFrame();
            }
        }
    };

    /**
     * One iteration of pushThread's loop. Waiting at most 50 ms for a frame lets the loop recheck
     * pushing at least that often; an interrupt ends only this iteration.
     */
    private void pushFrameToEncoder() {
        FramePool.FrameInfo frame = null;
        try {
            frame = frameQueue.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        recordStateListener.setLabel("texturetoyuv");
        if (frame != null) {
            if (frameSink != null) {
                // The buffer is passed by reference, not copied; it stays out of the pool until a
                // later frame replaces lastFrame.
                frameInfo.buffer = frame.buffer;
                frameInfo.stride = frame.stride;
                frameInfo.width = frame.width;
                frameInfo.height = frame.height;
                frameInfo.format = frame.format;
                frameInfo.rotation = frame.rotation;
                // Milliseconds to the frame's nanoseconds: 1,000 ms becomes 1,000,000,000 ns.
                frameInfo.timestamp = TimeUnit.MILLISECONDS.toNanos(frame.timeStamp);
                frameSink.onVideoFrame(frameInfo, frame.captureElapse, frame.convertElapse);
                if (lastFrame != null && lastFrame.buffer != null) {
                    framePool.release(lastFrame);
                }

                lastFrame = frame;
            } else {
                // Without a sink the frame is only counted as a drop and logged.
                recordStateListener.onDrop();
                Logger.e("ByteStreamingSDK", Thread.currentThread().getName() + "-mRecordStateListener is null");
            }
        }
    }

    /**
     * ROTATION_90 gives 270 and ROTATION_270 gives 90; ROTATION_0 and any unknown value give 0.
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
    public EGLContext getEGLContext() {
        return null;
    }

    @Override
    public boolean init(Context context, FrameSink frameSink, StreamSession session) {
        this.context = context;
        this.frameSink = frameSink;
        this.session = session;

        if (this.inited) {
            Logger.d("ByteStreamingSDK", "had init");
            return true;
        }

        try {
            Logger.d("ByteStreamingSDK", "SurfaceTextureToYUVCapture init " + session);
            VideoConfig videoArgs = session.getVideoConfig();
            Rect videoViewport = videoArgs.getViewport();

            Rect configurationSize = videoArgs.getCaptureRegion().toRect();
            Rect cropRect = videoArgs.getCropRegion().toRect();
            int newRotation = videoArgs.getRotation();
            int flipMode = session.getFlipMode();

            width = configurationSize.width();
            height = configurationSize.height();
            rotation = newRotation;

            initGlResources(width, height);

            // Display and surface are built under displayLock, so rotationUpdater cannot see them
            // half set up.
            synchronized (displayLock) {
                display = newDisplay();
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener(frameAvailableListener, handler);
                surfaceTexture.setDefaultBufferSize(width, height);
                surface = new Surface(surfaceTexture);

                configureDisplay(display, surface, newRotation, videoViewport, cropRect, flipMode);
            }

            outputListener = new FramePool.FpsCounter("opengltoyuv");
            recordStateListener = new FramePool.FpsCounter("RTC");

            // Set before the thread starts so its loop does not exit at once.
            pushing = true;
            pushThread = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO);
                while (pushing) {
                    pushFrameToEncoder();
                }
            });
            pushThread.setName("pushFrameThread");
            Logger.d("ByteStreamingSDK", "SurfaceTextureToYUVCapture mPushRTCThread start");
            pushThread.start();
        } catch (Exception e) {
            stop();
            Logger.i("ByteStreamingSDK", "Exception: " + e.toString());
            e.printStackTrace();
            return false;
        }
        inited = true;

        return true;
    }

    /**
     * Only enables conversion; pushThread has been running since init.
     */
    @Override
    public void start() {
        Logger.i("ByteStreamingSDK", "SurfaceTextureToYUVCapture start");
        running = true;
    }

    @Override
    public void stop() {
        Logger.i("ByteStreamingSDK", "end");
        running = false;
    }

    @Override
    public void release() {
        Logger.i("ByteStreamingSDK", "SurfaceTextureToYUVCapture destroy display:" + display + " surface:" + surface);
        running = false;
        pushing = false;
        synchronized (displayLock) {
            if (display != null) {
                DisplayBinder.destroyDisplay(display);
                display = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
        if (pushThread != null) {
            try {
                pushThread.join();
                pushThread.interrupt();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (surfaceTexture != null) {
            // Clearing the listener before release stops further callbacks for this texture.
            surfaceTexture.setOnFrameAvailableListener(null, null);
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (textureId > 0) {
            BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    Logger.i("ByteStreamingSDK", "release opengl id > " + textureId);
                    glRenderer.makeCurrent();
                    if (yuvConverter != null) {
                        yuvConverter.a();
                        yuvConverter = null;
                    }
                    glRenderer.deleteTexture(textureId);
                    glRenderer.release();
                    glRenderer = null;
                }
            });
            blockingRunnable.postAndWait(handler, 0);
        }

        if (renderThread != null) {
            // join waits until the render thread has exited after its looper quits.
            renderThread.quitSafely();
            try {
                renderThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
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

    private class YuvCaptureHandler extends Handler {

        public YuvCaptureHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Waits through at most three 5 ms sleeps for display to appear, then rebuilds it under
     * displayLock from the session's current settings. If display is still null, as after release,
     * it logs and returns with rotation unchanged.
     */
    Runnable rotationUpdater = new Runnable() {
        @Override
        public void run() {
            if (rotationChanged.getAndSet(false)) {
                int waitTimes = 0;
                while (display == null && waitTimes < 3) {
                    waitTimes++;
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                synchronized (displayLock) {
                    if (display == null) {
                        Logger.e("ByteStreamingSDK", "invalid display");
                        return;
                    }
                    DisplayBinder.destroyDisplay(display);
                    display = newDisplay();
                    VideoConfig videoArgs = session.getVideoConfig();
                    Rect videoViewport = videoArgs.getViewport();
                    Rect cropRect = videoArgs.getCropRegion().toRect();
                    int newRotation = videoArgs.getRotation();
                    int flipMode = session.getFlipMode();
                    configureDisplay(display, surface, newRotation, videoViewport, cropRect, flipMode);
                    rotation = newRotation;
                }

                Logger.i("ByteStreamingSDK", "mRotation " + rotation);
            }
        }
    };

    @Override
    public void setFrameSize(int width, int height, int newRotation) {
        Logger.i("ByteStreamingSDK", "onRotationChanged " + newRotation);
        updateResolution(width, height);
        rotationChanged.set(true);
        handler.post(rotationUpdater);
    }

    /**
     * Returns before the size changes; configureSize runs on the render thread, where frames are
     * converted, so it does not interleave with a frame's conversion.
     */
    public void updateResolution(final int newWidth, final int newHeight) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                Logger.i("ByteStreamingSDK", "updateResolution width " + newWidth + " height " + newHeight + " cropMode " + cropMode);
                configureSize(newWidth, newHeight);
                Logger.i("ByteStreamingSDK", "updateResolution success ealeasp time " + (System.currentTimeMillis() - startTime));
            }
        });
    }
}
