/*
 * Declares the static JNI entry points into the native_engine library, which the static
 * initializer loads when the class is first used. Each method is a bare native declaration with no
 * Java logic, so argument checks and return codes come entirely from native code. init receives a
 * NativeEngineEventHandler, and setVideoEncodeConfigure receives the description list built with
 * EncodeConfigure.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

import android.content.Context;

import b.h.a.c.a.h;
import b.h.a.c.a.i;

import com.volcengine.cloudgame.audiocapture.GameAudioFrame;
import com.volcengine.cloudgame.cgengine.EncodeConfigure;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.util.List;

public class NativeFunctions {

    static {
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError and
        // none of these methods can be used.
        System.loadLibrary("native_engine");
    }

    public static native int init(
            Context context,
            long handle,
            String appId,
            String userId,
            NativeEngineEventHandler eventHandler,
            String extra);
    public static native int unint();
    public static native int joinRoom(
            String roomId,
            String userId,
            String token,
            boolean autoPublish);
    public static native int leaveRoom();

    public static native boolean pushVideoFrame(GameVideoFrame videoFrame);

    public static native boolean pushAudioFrame(GameAudioFrame audioFrame);

    public static native long sendMessage(
            String userId,
            String message,
            long flags);
    public static native int sendBinaryMessage(String userId, byte[] data);
    public static native int muteLocalVideoStream(boolean muted);
    public static native int muteLocalAudioStream(boolean muted);
    public static native int muteRemoteVideoStream(boolean muted);
    public static native int muteRemoteAudioStream(
            String userId,
            boolean muted);
    /**
     * The list and its descriptions are handed to native code as they are, with no copy or check
     * here.
     */
    public static native int setVideoEncodeConfigure(List<EncodeConfigure.VideoStreamDescription> streamDescriptionList);
    public static native int renewToken(String token);
    public static native void setMinRenderFps(int fps);
    public static native void changeRotation(int rotation);
    public static native void publish(boolean enable);
    public static native void setRTCAudioEventListener(h listener, int audioChannel, int audioSampleRate);
    public static native void setRTCVideoEventListener(i iListener);
    public static native void enableAutoSubscribe(boolean val);
    public static native long callFun(String name, Object[] objects);
    public static native void setBusinessId(String businessId);
    public static native void setRuntimeParameters(String parameters);
}
