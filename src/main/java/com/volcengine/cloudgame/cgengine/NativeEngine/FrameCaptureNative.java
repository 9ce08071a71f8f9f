/*
 * Bridges a native frame-capture library to a Java frame sink through a singleton that owns one
 * HandlerThread. The native side calls postEventFromNative, which queues message 0. The handler
 * then asks nativeUpdateImage to fill a reused GameVideoFrame and, on success, stamps a timestamp
 * and rotation and passes the frame to the sink given to init. init, start, stop and release wrap
 * their native calls in Runnables handed with mHandler to a_2, while getHwContext and
 * changeOversize call native code directly on the caller's thread. init must set the sink and
 * device before any frame is posted, since the handler uses both without null checks.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import b.h.a.c.i;
import b.h.a.c.q;
import b.h.a.k.g;
import b.h.a.k.o;
import b.h.a.l.a_2;
import b.h.a.l.b_2;

import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FrameCaptureNative implements b_2 {
    public static final String TAG = "FrameCaptureNative";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    public static volatile FrameCaptureNative mInstance = null;
    public Context mContext = null;
    public i mFrameAvailableListener = null;
    public g mDevice = null;
    /**
     * One frame object is reused: every message passes the same instance to nativeUpdateImage and
     * then to the sink.
     */
    public GameVideoFrame mGameFrame = new GameVideoFrame();
    public boolean mIsEnableRotation = true;
    public HandlerThread mPushFrameThread = new HandlerThread("pushFrameThread");
    public Handler mHandler = null;
    /**
     * When true, rotation is 270 (or 0 with rotation disabled) and the device orientation is not
     * read.
     */
    public boolean mIsFixedRotation = false;
    public static FrameCaptureNative getInstance() {
        if (mInstance == null) {
            synchronized (FrameCaptureNative.class) {
                if (mInstance == null) {
                    mInstance = new FrameCaptureNative();
                }
            }
        }
        return mInstance;
    }

    /**
     * The thread starts here so mHandler exists before init; init rebuilds both only after release
     * has nulled the thread.
     */
    public FrameCaptureNative() {
        mPushFrameThread.start();
        mHandler = new Handler(mPushFrameThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A false result drops the message with no timestamp, rotation or delivery.
                if (nativeUpdateImage(mGameFrame)) {
                    // Milliseconds times 1000 gives microseconds at millisecond resolution, e.g. 5
                    // ms becomes 5000.
                    mGameFrame.timestamp = System.currentTimeMillis() * 1000;
                    if (mIsFixedRotation) {
                        mGameFrame.rotation = mIsEnableRotation ? 270 : 0;
                    } else {
                        int orientation = mDevice.d().e();
                        mGameFrame.rotation = mIsEnableRotation ? getRotation(orientation) : 0;
                    }
                    mFrameAvailableListener.a(mGameFrame, 0L, 0L);
                }
            }
        };
    }

    @Override
    public boolean init(Context context, i frameSink, g device) {
        mContext = context;
        mFrameAvailableListener = frameSink;
        mDevice = device;
        if (mPushFrameThread == null) {
            Logger.i(TAG, "will start push frame thread");
            mPushFrameThread = new HandlerThread("pushFrameThread");
            mPushFrameThread.start();
            mHandler = new Handler(mPushFrameThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (nativeUpdateImage(mGameFrame)) {
                        mGameFrame.timestamp = System.currentTimeMillis() * 1000;
                        if (mIsFixedRotation) {
                            mGameFrame.rotation = mIsEnableRotation ? 270 : 0;
                        } else {
                            int orientation = mDevice.d().e();
                            mGameFrame.rotation = mIsEnableRotation ? getRotation(orientation) : 0;
                        }
                        mFrameAvailableListener.a(mGameFrame, 0L, 0L);
                    }
                }
            };
        }
        new a_2(new Runnable() {
            @Override
            public void run() {
                nativeInit();
            }
        }).a(mHandler, 0);

        // init always returns true; nothing here reports how nativeInit went.
        return true;
    }

    @Override
    public void start() {
        new a_2(new Runnable() {
            @Override
            public void run() {
                nativeStart();
            }
        }).a(mHandler, 0);
    }

    @Override
    public void getHwContext(q context) {
        if (context != null) {
            long handle = nativeGetContext();
            context.b = handle;
        }
    }

    @Override
    public void stop() {
        new a_2(new Runnable() {
            @Override
            public void run() {
                nativeStop();
            }
        }).a(mHandler, 0);
    }

    @Override
    public void destory() {

    }

    @Override
    public void changeOversize(int maxWidth, int maxHeight, int minLevel) {
        // 宽或高为0时使用屏幕尺寸
        if (maxWidth == 0 || maxHeight == 0) {
            // Both dimensions are replaced even if only one was zero, e.g. (1280, 0) becomes
            // o.e().x by o.e().y.
            maxWidth = o.e().x;
            maxHeight = o.e().y;
        }
        nativeChangeOversize(maxWidth, maxHeight, minLevel);
    }

    public void release() {
        new a_2(new Runnable() {
            @Override
            public void run() {
                nativeRelease();
            }
        }).a(mHandler, 0);

        // quitSafely lets messages already queued finish before the looper stops, and nulling the
        // field makes the next init create a new thread and handler.
        if (mPushFrameThread != null) {
            // 释放push frame thread
            Logger.i(TAG, "will quit push frame thread");
            mPushFrameThread.quitSafely();
            mPushFrameThread = null;
        }
    }

    /**
     * Has no Java caller here; each call queues message 0, which triggers one frame update
     * attempt, and a send failure is only logged.
     */
    private void postEventFromNative() {
        try {
            mHandler.sendEmptyMessage(0);
        } catch (Exception e) {
            Logger.e(TAG, "postEventFromNative " + e.toString());
        }
    }

    static {
        // Runs once on class initialization, so the library is loaded before any native method
        // here is called.
        System.loadLibrary("frame_capture");
    }

    public native void nativeInit();
    public native void nativeStart();
    public native void nativeStop();
    public native long nativeGetContext();
    public native boolean nativeUpdateImage(GameVideoFrame data);
    public native void nativeEnableRotation(boolean enable);
    public native void nativeChangeOversize(int maxWidth, int maxHeight, int minLevel);
    public native boolean nationUpdateResolution(int width, int height);
    public native void nativeRelease();
    public native boolean nativeIsBlackFrame(GameVideoFrame data);

    /**
     * Maps orientation 0, 1, 2, 3 to 0, 270, 180 and 90 degrees; any other value gives 0.
     */
    private int getRotation(int uiOrientation) {
        int rotation = 0;
        switch (uiOrientation) {
            case 0:
                rotation = 0;
                break;
            case 1:
                rotation = 270;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 90;
                break;
            default:
                break;
        }
        return rotation;
    }

}
