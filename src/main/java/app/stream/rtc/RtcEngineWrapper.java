/*
 * Wraps one process-wide RTC engine and at most one room, and exposes the join, publish,
 * subscribe, messaging and external frame feeding calls the streaming code uses. create builds the
 * engine once and stores it in the static instance. joinChannel then creates and joins a room
 * whose events go to the handler's room event handler, and destroy tears down the room and then
 * the engine and clears the instance. Video encoder settings come from a VideoProfile, and the
 * frameRate, width, height and hevcPercentage fields override or scale its values. Room calls need
 * joinChannel to have run first, and engine calls need a successful create.
 */
package app.stream.rtc;

import android.content.Context;
import android.opengl.EGLContext;

import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.VideoEncoderConfig;
import com.ss.bytertc.engine.VideoStreamDescription;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.AudioSourceType;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoSourceType;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;
import com.volcengine.cloudgame.cgengine.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @Desc: 云游戏 RTC SDK 包装类
 */
public class RtcEngineWrapper {
    public static final String LOG_TAG = "ByteStreamingSDK";
    /**
     * Supplies the room event handler that joinChannel attaches to each new room; create sets it
     * when it builds the instance.
     */
    public RtcEventHandler handler;

    /**
     * Shared singleton that create builds and destroy clears; it is null before the first create,
     * after destroy, and after a failed engine creation.
     */
    public static RtcEngineWrapper instance;
    /**
     * Engine built in create; joinChannel creates rooms on it, and frame pushing, audio pulling
     * and encoder setup go through it.
     */
    public RTCVideo rtcVideo;
    /**
     * Current room, replaced on each joinChannel and destroyed by destroy; leaveChannel leaves it
     * but keeps the object.
     */
    public RTCRoom rtcRoom;

    public static int instanceCount = 0;
    public static int activeRoomCount = 0;
    public static int activeStreamCount = 0;



    /**
     * A value of 0 means unset, and setVideoEncoderConfig then takes the profile's value and
     * stores it here. A positive value from setFrameRate, setSizeLimit or an earlier encoder call
     * wins over the profile.
     */
    public int frameRate = 0;
    public int width = 0;
    public int height = 0;
    /**
     * Scale factor applied to width and height only while encoder descriptions are built. The
     * stored width and height stay unscaled, so repeated calls do not shrink the size again; the
     * default 1.0 leaves sizes unchanged.
     */
    public double hevcPercentage = 1.0;

    /**
     * 加入 RTC 房间
     * @param roomId 房间id
     * @param userInfo 用户信息
     * @param roomToken token 加入房间时用来做身份认证
     * @param channelProfile 房间模式 通信模式/直播模式
     * @return 是否加入成功
     */
    public boolean joinChannel(String roomId, UserInfo userInfo, String roomToken, ChannelProfile channelProfile) {
        Logger.i(LOG_TAG, "WrapperRTCEngine::joinChannel " + roomId + " userid:" + userInfo.getUid());

        // A room from an earlier join is destroyed before it is replaced.
        if (rtcRoom != null) {
            rtcRoom.destroy();
        }
        // The room is created on the engine from create, so create must have succeeded. Its event
        // handler is attached before joinRoom is called, so the join result can reach
        // RtcEventHandler's onRoomStateChanged.
        rtcRoom = rtcVideo.createRTCRoom(roomId);
        rtcRoom.setRTCRoomEventHandler(handler.getRoomEventHandler());

        // Nothing is published or subscribed automatically, so after joining, callers publish with
        // publishBothStreams or muteLocalAudio/muteLocalVideo(false) and subscribe with
        // subscribeStream.
        RTCRoomConfig config = new RTCRoomConfig(
                channelProfile, // 房间模式
                false,  // 不发布流
                false, // 不自动订阅流
                false
        );

        // Only a 0 return counts as success; any other code becomes false and is not passed back
        // to the caller.
        return rtcRoom.joinRoom(
                roomToken,
                userInfo,
                config
        ) == 0;
    }

    /**
     * 离开房间
     */
    public int leaveChannel() {
        Logger.i(LOG_TAG, "WrapperRTCEngine::leaveChannel");
        // Returns -1 when no room exists. The room object is kept, so a later joinChannel or
        // destroy still destroys it.
        if (rtcRoom != null) {
            return rtcRoom.leaveRoom();
        }
        return -1;
    }

    /**
     * 暂停/继续所有远端视频流
     */
    public int muteAllRemoteVideo(boolean value) {
        Logger.i(LOG_TAG, "WrapperRTCEngine::muteAllRemoteVideoStreams " + value);
        // true pauses and false resumes the video of every subscribed stream. The method needs a
        // room from joinChannel and returns 0 whatever the engine reports.
        if (value) {
            rtcRoom.pauseAllSubscribedStream(PauseResumeControlMediaType.VIDEO);
        } else {
            rtcRoom.resumeAllSubscribedStream(PauseResumeControlMediaType.VIDEO);
        }
        return 0;
    }

    /**
     * 暂停/继续所有远端音频流
     */
    public void muteAllRemoteAudio(boolean value) {
        Logger.i(LOG_TAG, "WrapperRTCEngine::muteAllRemoteAudioStreams " + value);
        // Same pause/resume switch as muteAllRemoteVideo, for audio only; it also needs a joined
        // room.
        if (value) {
            rtcRoom.pauseAllSubscribedStream(PauseResumeControlMediaType.AUDIO);
        } else {
            rtcRoom.resumeAllSubscribedStream(PauseResumeControlMediaType.AUDIO);
        }
    }

    /**
     * 开始订阅对方的流
     * @param uid 目标用户id
     * @param streamType 订阅媒体流类型
     */
    public void subscribeStream(String uid, MediaStreamType streamType) {
        // Subscription is manual here because joinChannel turns automatic subscription off.
        rtcRoom.subscribeStream(uid, streamType);
    }

    /**
     * 取消订阅对方的流
     * @param uid 目标用户id
     * @param streamType 订阅媒体流类型
     */
    public void unsubscribeStream(String uid, MediaStreamType streamType) {
        rtcRoom.unsubscribeStream(uid, streamType);
    }

    /**
     * Returns the shared wrapper and builds it on the first call. Later calls return the existing
     * instance and ignore their arguments, including a different handler or appId. A null context
     * or handler returns null without touching the instance. If the engine cannot be created,
     * instance is reset to null so a later call can try again. synchronized keeps two threads from
     * building two engines.
     */
    public static synchronized RtcEngineWrapper create(
            Context context,
            String appId,
            RtcEventHandler handler,
            EGLContext eglContext,
            JSONObject parameters) {
        if (context == null || handler == null) {
            Logger.e(LOG_TAG, "context:" + context + " handler:" + handler);
            return null;
        }

        if (instance == null) {
            instance = new RtcEngineWrapper();
            instance.handler = handler;

            Logger.i(LOG_TAG, "create rtc engine parameters:" + parameters);
            instance.rtcVideo = RTCVideo.createRTCVideoMulti(context, appId, instance.handler, eglContext, parameters);
            if (instance.rtcVideo == null) {
                Logger.e(LOG_TAG, "create rtc engine faile !! appid:" + appId);
                instance = null;
                return null;
            }

            Logger.i(LOG_TAG,"rtcversion " + RTCVideo.getSDKVersion() + " handler " + handler + " eglContext " + eglContext);
        }
        return instance;
    }

    /**
     * Destroys the room before the engine it was created from, then zeroes the counters and clears
     * the singleton, so the next create builds a fresh engine. It needs a prior successful create.
     */
    public static void destroy() {
        Logger.i(LOG_TAG, "WrapperRTCEngine::destroy");
        if (instance.rtcRoom != null) {
            instance.rtcRoom.destroy();
        }
        RTCVideo.destroyRTCVideoMulti(instance.rtcVideo);
        instance.rtcVideo = null;
        instanceCount = 0;
        activeRoomCount = 0;
        activeStreamCount = 0;
        instance = null;
    }

    /**
     * 向远端端发布 音频 和 视频 流
     */
    public void publishBothStreams() {
        // Publishes audio and video together; does nothing before joinChannel.
        if (rtcRoom != null) {
            rtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
        }
    }

    public void setLevel(int level) {

    }

    /**
     * 推视频帧
     * @param videoFrame 视频帧
     */
    public boolean pushVideoFrame(VideoFrame videoFrame) {
        // True only when the engine returns 0 for the frame.
        return rtcVideo.pushExternalVideoFrame(videoFrame) == 0;
    }

    /**
     * 推视频帧，忽略 rotate 参数
     * @param videoFrame 视频帧
     */
    public boolean pushVideoFrameWithFlag(VideoFrame videoFrame, boolean rotate) {
        return rtcVideo.pushExternalVideoFrame(videoFrame) == 0;
    }

    /**
     * Text goes to the single user sUid with reliable, ordered delivery, and the engine's numeric
     * result is returned unchanged.
     */
    public long sendUserMessage(String sUid, String msg) {
        return rtcRoom.sendUserMessage(sUid, msg, MessageConfig.RELIABLE_ORDERED);
    }

    /**
     * Binary counterpart of sendUserMessage with the same delivery setting.
     */
    public long sendUserBinaryMessage(String sUid, byte[] msg) {
        return rtcRoom.sendUserBinaryMessage(sUid, msg, MessageConfig.RELIABLE_ORDERED);
    }

    /**
     * Switches the main stream to external video input; it is skipped when create has not built
     * the engine.
     */
    public void setExternalVideoSource() {
        Logger.i(LOG_TAG, "WrapperRTCEngine::setExternalVideoSource");
        if (rtcVideo != null) {
            rtcVideo.setVideoSourceType(StreamIndex.STREAM_INDEX_MAIN, VideoSourceType.VIDEO_SOURCE_TYPE_EXTERNAL);
        }
    }

    public boolean setExternalAudioSource(AudioFormat baseFormat, AudioFormat depthFormat) {
        rtcVideo.setAudioSourceType(AudioSourceType.AUDIO_SOURCE_TYPE_EXTERNAL);
        return true;
    }

    /**
     * Builds one stream description per profile stream, then configures the encoder from the first
     * description only, so the profile needs at least one stream or get(0) throws. Example: with
     * all fields 0, hevcPercentage 0.5 and a first stream of 1920x1080 at 60 fps, the encoder gets
     * 960x540 at 60 fps, and 1920, 1080 and 60 are stored back into the fields.
     */
    public int setVideoEncoderConfig(VideoProfile profile) {
        List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();
        for (int i = 0; i < profile.streams.size(); i++) {
            VideoProfile.VideoStream stream = profile.streams.get(i);
            int minKbps = stream.minKbps;
            int maxKbps = stream.maxKbps;
            int frameRate = this.frameRate > 0 ? this.frameRate : stream.frameRate;
            // The cast truncates: 1366 × 0.75 = 1024.5 becomes 1024.
            int width = (int)((this.width > 0 ? this.width : stream.width) * hevcPercentage);
            int height = (int)((this.height > 0 ? this.height : stream.height) * hevcPercentage);

            videoStreamDescriptions.add(new VideoStreamDescription(minKbps, maxKbps, frameRate, width, height));

            // After the first stream, this.frameRate, this.width and this.height stay fixed. Later
            // streams and later calls therefore reuse these values instead of their own.
            this.frameRate = this.frameRate > 0 ? this.frameRate : stream.frameRate;
            this.width = this.width > 0 ? this.width : stream.width;
            this.height = this.height > 0 ? this.height : stream.height;
        }

        // The kbps bounds come straight from the first stream and are not scaled by
        // hevcPercentage.
        int videoWidth = videoStreamDescriptions.get(0).videoSize.first;
        int videoHeight = videoStreamDescriptions.get(0).videoSize.second;
        int frameRate = videoStreamDescriptions.get(0).frameRate;
        int maxKbps = videoStreamDescriptions.get(0).maxKbps;
        int minKbps = videoStreamDescriptions.get(0).minKbps;

        VideoEncoderConfig videoEncoderConfig = new VideoEncoderConfig(
                videoWidth,
                videoHeight,
                frameRate,
                maxKbps,
                minKbps
        );
        Logger.i(LOG_TAG, "setVideoEncoderConfig:" + videoEncoderConfig);
        // Returns the engine's code for the encoder setup.
        return rtcVideo.setVideoEncoderConfig(videoEncoderConfig);
    }

    /**
     * Takes effect only on the next setVideoEncoderConfig. There is no range check, so a value of
     * 0 would give zero sizes.
     */
    public void setHevcPercentage(double value) {
        Logger.i(LOG_TAG, "sethevcPercentage value:" + value);
        this.hevcPercentage = value;
    }

    /**
     * Non-positive values leave the current value alone. Positive fields override the profile, so
     * calling this before setVideoEncoderConfig fixes the size: 1280x720 with hevcPercentage 1.0
     * gives a 1280x720 encoder whatever the profile says.
     */
    public void setSizeLimit(int width, int height) {
        if (width > 0) {
            this.width = width;
        }
        if (height > 0) {
            this.height = height;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Only 1 to 60 is accepted. 0, negative values and values above 60 are ignored, and the old
     * value stays.
     */
    public void setFrameRate(int frameRate) {
        if (frameRate > 0 && frameRate <= 60) {
            this.frameRate = frameRate;
        }
    }

    public int pushAudioFrame(AudioFrame audioFrame) {
        // Rebuilds the frame from the caller's buffer and sample count, looking the sample rate
        // and channel up by their numeric ids. It needs the engine from create.
        AudioFrame frame =
                new AudioFrame(
                        audioFrame.buffer,
                        audioFrame.samples,
                        AudioSampleRate.fromId(audioFrame.sampleRate.value()),
                        AudioChannel.fromId(audioFrame.channel.value()));
        return rtcVideo.pushExternalAudioFrame(frame);
    }

    public int pullAudioFrame(AudioFrame audioFrame) {
        // Returns -1 when no engine exists; otherwise it returns the engine's own code.
        int result = -1;
        if (rtcVideo != null) {
            result = rtcVideo.pullExternalAudioFrame(audioFrame);
        }

        return result;
    }

    public int renewToken(String token) {
        Logger.i(LOG_TAG, "WrapperRTCEngine::renewToken");
        // Hands a new token to the current room; joinChannel must have run.
        return this.rtcRoom.updateToken(token);
    }

    public int setClientRole(ClientRole role) {
        Logger.i(LOG_TAG, "WrapperRTCEngine::setClientRole " + role);
        // A broadcaster becomes visible in the room and any other role is hidden; the method
        // always returns 0.
        rtcRoom.setUserVisibility(role == ClientRole.CLIENT_ROLE_BROADCASTER);
        return 0;
    }

    public int setBusinessId(String businessId) {
        int result = -1;
        if (this.rtcVideo != null) {
            result = this.rtcVideo.setBusinessId(businessId);
        }
        return result;
    }

    /**
     * 发布或取消发布本地音频流
     * @param value 为 true 时取消发布音频
     */
    public void muteLocalAudio(boolean value) {
        // Does nothing before joinChannel, and the request is not remembered for a later join.
        Logger.i(LOG_TAG, "WrapperRTCEngine::muteLocalAudioStream " + value + " room: " + rtcRoom);
        if (rtcRoom != null) {
            if (value) {
                rtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
            } else {
                rtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
            }
        }
    }

    /**
     * 发布或取消发布本地视频流
     * @param value 为 true 时取消发布视频
     */
    public void muteLocalVideo(boolean value) {
        // Like muteLocalAudio, it is ignored without a room and is not remembered.
        Logger.i(LOG_TAG, "WrapperRTCEngine::muteLocalVideoStream " + value + " room: " + rtcRoom);
        if (rtcRoom != null) {
            if (value) {
                rtcRoom.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
            } else {
                rtcRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
            }
        }
    }
}
