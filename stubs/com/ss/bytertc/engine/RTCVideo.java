// Stand-in for the RTC SDK (see README): an in-process engine. Rooms live in this process
// (see RTCRoom); pushed frames are counted, audio goes to the members that subscribed to it,
// and local stream stats are computed from what was pushed and the encoder config.
package com.ss.bytertc.engine;

import android.content.Context;
import android.opengl.EGLContext;
import android.text.TextUtils;

import com.ss.bytertc.engine.data.AudioSourceType;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoSourceType;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.LocalAudioStats;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStats;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class RTCVideo {
    /** Local stream stats are reported at most this often, from the frames pushed since the last report. */
    public static final long STATS_INTERVAL_MS = 1000;

    final IRTCVideoEventHandler handler;
    final List<RTCRoom> rooms = new ArrayList<>();
    private VideoSourceType videoSourceType = VideoSourceType.VIDEO_SOURCE_TYPE_INTERNAL;
    private AudioSourceType audioSourceType = AudioSourceType.AUDIO_SOURCE_TYPE_INTERNAL;
    private VideoEncoderConfig encoderConfig;
    private String businessId;

    /** Audio that other members pushed to this engine, read by pullExternalAudioFrame. */
    final ArrayDeque<byte[]> receivedAudio = new ArrayDeque<>();
    private int receivedOffset = 0;

    private long statsPeriodStart = 0;
    private int periodVideoFrames = 0;
    private long periodVideoBytes = 0;
    private int videoWidth;
    private int videoHeight;
    private long periodAudioBytes = 0;
    private AudioFrame lastAudioFrame;

    private RTCVideo(IRTCVideoEventHandler handler) {
        this.handler = handler;
    }

    /** Null for an empty app id. */
    public static RTCVideo createRTCVideoMulti(Context context, String appId, IRTCVideoEventHandler handler,
                                               EGLContext eglContext, JSONObject parameters) {
        // Only the app id is checked here; the context, EGL context and parameters are ignored,
        // though the SDK uses them to set up its engine.
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        return new RTCVideo(handler);
    }

    /** Leaves every room the engine is in. */
    public static void destroyRTCVideoMulti(RTCVideo rtcVideo) {
        synchronized (RTCRoom.ROOMS) {
            for (RTCRoom room : new ArrayList<>(rtcVideo.rooms)) {
                room.leaveRoom();
            }
            rtcVideo.rooms.clear();
        }
    }

    /**
     * This stub returns fixed text, where the SDK returns its version string.
     */
    public static String getSDKVersion() {
        return "in-process stand-in";
    }

    public RTCRoom createRTCRoom(String roomId) {
        synchronized (RTCRoom.ROOMS) {
            RTCRoom room = new RTCRoom(this, roomId);
            rooms.add(room);
            return room;
        }
    }

    /**
     * Any id is stored and 0 is always returned here, while the SDK checks the id and returns an
     * error code for one it refuses.
     */
    public int setBusinessId(String businessId) {
        this.businessId = businessId;
        return 0;
    }

    /**
     * The stream index is ignored here, so one source type covers every stream, where the SDK
     * keeps a source type for each stream.
     */
    public void setVideoSourceType(StreamIndex index, VideoSourceType type) {
        videoSourceType = type;
    }

    public void setAudioSourceType(AudioSourceType type) {
        audioSourceType = type;
    }

    public int setVideoEncoderConfig(VideoEncoderConfig config) {
        encoderConfig = config;
        return 0;
    }

    /** -1 unless the video source is external. The frame is released once counted. */
    public int pushExternalVideoFrame(VideoFrame frame) {
        if (videoSourceType != VideoSourceType.VIDEO_SOURCE_TYPE_EXTERNAL) {
            return -1;
        }
        synchronized (RTCRoom.ROOMS) {
            periodVideoFrames++;
            periodVideoBytes += (long) frame.width * frame.height * 3 / 2;
            videoWidth = frame.width;
            videoHeight = frame.height;
            for (RTCRoom room : rooms) {
                room.onVideoFrameSent();
            }
            reportStatsWhenDue();
        }
        frame.release();
        return 0;
    }

    /** -1 unless the audio source is external. */
    public int pushExternalAudioFrame(AudioFrame frame) {
        if (audioSourceType != AudioSourceType.AUDIO_SOURCE_TYPE_EXTERNAL) {
            return -1;
        }
        synchronized (RTCRoom.ROOMS) {
            periodAudioBytes += frame.buffer.length;
            lastAudioFrame = frame;
            for (RTCRoom room : rooms) {
                room.onAudioFrameSent(frame.buffer.clone());
            }
            reportStatsWhenDue();
        }
        return 0;
    }

    /** Fills the frame's buffer with the audio received from other members, silence past its end. */
    public int pullExternalAudioFrame(AudioFrame frame) {
        synchronized (RTCRoom.ROOMS) {
            Arrays.fill(frame.buffer, (byte) 0);
            int filled = 0;
            while (filled < frame.buffer.length && !receivedAudio.isEmpty()) {
                byte[] chunk = receivedAudio.peek();
                int n = Math.min(chunk.length - receivedOffset, frame.buffer.length - filled);
                System.arraycopy(chunk, receivedOffset, frame.buffer, filled, n);
                filled += n;
                receivedOffset += n;
                if (receivedOffset == chunk.length) {
                    receivedAudio.poll();
                    receivedOffset = 0;
                }
            }
        }
        return 0;
    }

    private void reportStatsWhenDue() {
        long now = System.currentTimeMillis();
        if (statsPeriodStart == 0) {
            statsPeriodStart = now;
        }
        long elapsed = now - statsPeriodStart;
        if (elapsed < STATS_INTERVAL_MS) {
            return;
        }
        float seconds = elapsed / 1000f;
        LocalStreamStats stats = new LocalStreamStats();
        if (periodVideoFrames > 0) {
            LocalVideoStats video = stats.videoStats = new LocalVideoStats();
            video.inputFrameRate = Math.round(periodVideoFrames / seconds);
            float kbps = periodVideoBytes * 8 / 1000f / seconds;
            video.sentFrameRate = video.inputFrameRate;
            video.encodedFrameWidth = videoWidth;
            video.encodedFrameHeight = videoHeight;
            if (encoderConfig != null) {
                video.sentFrameRate = Math.min(video.inputFrameRate, encoderConfig.frameRate);
                kbps = Math.min(kbps, encoderConfig.maxBitrate);
                video.encodedFrameWidth = encoderConfig.width;
                video.encodedFrameHeight = encoderConfig.height;
            }
            video.encoderOutputFrameRate = video.sentFrameRate;
            video.sentKBitrate = kbps;
            video.encodedBitrate = Math.round(kbps);
            video.encodedFrameCount = Math.round(video.sentFrameRate * seconds);
        }
        if (periodAudioBytes > 0) {
            LocalAudioStats audio = stats.audioStats = new LocalAudioStats();
            audio.sendKBitrate = periodAudioBytes * 8 / 1000f / seconds;
            audio.recordSampleRate = lastAudioFrame.sampleRate.value();
            audio.sentSampleRate = lastAudioFrame.sampleRate.value();
            audio.numChannels = lastAudioFrame.channel.value();
        }
        statsPeriodStart = now;
        periodVideoFrames = 0;
        periodVideoBytes = 0;
        periodAudioBytes = 0;
        for (RTCRoom room : rooms) {
            room.onLocalStreamStats(stats);
        }
    }
}
