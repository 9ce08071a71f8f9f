/*
 * Receives engine and room events, logs them, reports the key ones to ErrorReporter and forwards
 * them to an EventCallback given at construction. Engine-wide events arrive through the overridden
 * IRTCVideoEventHandler methods. Room events go through roomEventHandler, which RtcEngineWrapper
 * attaches to each room it creates. Both paths share the one callback field, so every forwarded
 * event reaches the same receiver. Binary user messages are decoded into JSON text before
 * forwarding, and local stream statistics are converted into StreamStats.
 */
package app.stream.rtc;

import android.text.TextUtils;

import com.bytedance.datachannelpb.MessageData;
import com.ss.bytertc.engine.SysStats;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.StreamIndex;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.type.StreamRemoveReason;
import com.ss.bytertc.engine.utils.LogUtil;
import com.volcengine.cloudgame.cgengine.EStreamingStatus;
import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.cgengine.StreamStats;

import java.nio.ByteBuffer;

import app.stream.report.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcEventHandler extends IRTCVideoEventHandler {
    public static final String LOG_TAG = "ByteStreamingSDK";

    /**
     * Receiver for all forwarded events; the constructor sets it, and the room handler reads it
     * through getCallback.
     */
    public EventCallback callback;

    /**
     * An anonymous inner object, so it uses this instance's callback. It is final, so the same
     * object is attached to every room.
     */
    public final IRTCRoomEventHandler roomEventHandler = new IRTCRoomEventHandler() {

        @Override
        public void onUserJoined(UserInfo userInfo, int elapsed) {
            Logger.i(LOG_TAG, "onUserJoined uid = " + userInfo.getUid());
            ErrorReporter.reportUserJoined(userInfo.getUid());
            // Exceptions thrown by the callback are printed and logged here instead of propagating
            // out of this handler.
            try {
                getCallback().onUserJoined(userInfo.getUid());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(LOG_TAG, "onUserJoined eror: " + e.toString());
            }
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            Logger.i(LOG_TAG, "onUserOffline uid = " + uid + " reason = " + reason);
            // The leave reason code is reported and forwarded unchanged.
            ErrorReporter.reportUserLeave(uid, reason);
            getCallback().onUserLeave(uid, reason);
        }

        @Override
        public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
            // Elapsed and join type default to 0. They stay 0 when extraInfo is empty or
            // unparsable, or when it lacks the key or holds null for it.
            int elapsed = 0;
            int join_type = 0;
            if (!TextUtils.isEmpty(extraInfo)) {
                try {
                    JSONObject jsonObject = new JSONObject(extraInfo);
                    if (jsonObject.has("elapsed") && !jsonObject.isNull("elapsed")) {
                        elapsed = jsonObject.getInt("elapsed");
                    }

                    if (jsonObject.has("join_type") && !jsonObject.isNull("join_type")) {
                        join_type = jsonObject.getInt("join_type");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Every call is treated as a join outcome: state 0 is success, and any other value is
            // reported as the failure code. Example: state 0 with extraInfo {"elapsed":120}
            // reports success with 120 and calls onJoinSuccess.
            if(state != 0) {
                ErrorReporter.reportJoinRoomFailed(state);
                getCallback().onStatusChanged(uid, EStreamingStatus.eStreamUserJoinFailed);
            } else {
                ErrorReporter.reportJoinRoomSuccess(elapsed);
                getCallback().onJoinSuccess();
            }

            Logger.i(LOG_TAG, "onJoinRoomResult  "
                    + "joinType " + join_type
                    + " elapsed " + elapsed
                    + " state " + state
                    + " roomid " + roomId
                    + " uid " + uid
            );
        }

        @Override
        public void onUserPublishStream(String uid, MediaStreamType type) {
            Logger.i(LOG_TAG, "onUserPublishStream  " + uid + " type:" + type);
            getCallback().onStreamPublished(uid, type);
        }

        @Override
        public void onUserUnpublishStream(String uid, MediaStreamType type, StreamRemoveReason reason) {
            Logger.i(LOG_TAG, "onUserUnPublishStream  " + uid + " type:" + type + " reason" + reason);
            // The removal reason is only logged; the callback receives just the uid and type.
            getCallback().onStreamUnpublished(uid, type);
        }

        @Override
        public void onLeaveRoom(RTCRoomStats stats) {
            // Only logs; no callback is told about leaving.
            if (stats != null) {
                Logger.i(LOG_TAG, "onLeaveChannel:" + stats.toString());
            }
        }

        @Override
        public void onRoomStats(RTCRoomStats rtcRoomStats) {
        }

        @Override
        public void onRoomMessageReceived(String uid, String message) {
        }

        @Override
        public void onUserMessageReceived(String uid, String message) {
            // Text messages go to the same onUserMessage as decoded binary ones.
            getCallback().onUserMessage(uid, message);
        }

        @Override
        public void onRoomBinaryMessageReceived(String uid, ByteBuffer message) {
        }

        @Override
        public void onUserBinaryMessageReceived(String uid, ByteBuffer byteBuffer) {
            try {
                // The binary payload is decoded into MessageData and turned into JSON text. Empty
                // results are dropped, and decode or callback failures are printed and swallowed.
                MessageData fromData = MessageData.obtain(byteBuffer);
                String message = MessageData.toJson(fromData);

                if (!TextUtils.isEmpty(message)) {
                    getCallback().onUserMessage(uid, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTokenWillExpire() {
            Logger.i(LOG_TAG, "onTokenWillExpire");
        }

        @Override
        public void onLocalStreamStats(LocalStreamStats localStreamStats) {
            // Null stats are ignored; otherwise they are converted and forwarded when a callback
            // is set.
            if (localStreamStats == null) {
                return;
            }

            if (getCallback() != null) {
                getCallback().onLocalStreamStats(buildStreamStats(localStreamStats));
            }
        }
    };


    /**
     * RtcEngineWrapper.joinChannel passes this object to each room it creates.
     */
    public IRTCRoomEventHandler getRoomEventHandler() {
        return roomEventHandler;
    }

    public RtcEventHandler(EventCallback callback) {
        this.callback = callback;
    }

    /**
     * Copies the engine's local audio and video statistics into a new StreamStats. Each part is
     * filled only when the matching engine part is present, so absent audio or video leaves that
     * member unset. Target bitrate and target frame rate are set to 0 rather than copied.
     */
    private StreamStats buildStreamStats(LocalStreamStats localStats) {
        StreamStats engineStats = new StreamStats();

        if (localStats != null && localStats.audioStats != null) {
            engineStats.a = new StreamStats.AudioStats();
            engineStats.a.audioLossRate = localStats.audioStats.audioLossRate;
            engineStats.a.sendKBitrate = localStats.audioStats.sendKBitrate;
            engineStats.a.recordSampleRate = localStats.audioStats.recordSampleRate;
            engineStats.a.rtt = localStats.audioStats.rtt;
            engineStats.a.numChannels = localStats.audioStats.numChannels;
            engineStats.a.sentSampleRate = localStats.audioStats.sentSampleRate;
        }

        if (localStats != null && localStats.videoStats != null) {
            engineStats.b_4 = new StreamStats.VideoStats();
            engineStats.b_4.sentKBitrate = localStats.videoStats.sentKBitrate;
            engineStats.b_4.inputFrameRate = localStats.videoStats.inputFrameRate;
            engineStats.b_4.sentFrameRate = localStats.videoStats.sentFrameRate;
            engineStats.b_4.encoderOutputFrameRate = localStats.videoStats.encoderOutputFrameRate;
            engineStats.b_4.targetKBitrate = 0;
            engineStats.b_4.targetFrameRate = 0;
            engineStats.b_4.videoLossRate = localStats.videoStats.videoLossRate;
            engineStats.b_4.rtt = localStats.videoStats.rtt;
            engineStats.b_4.encodedBitrate = localStats.videoStats.encodedBitrate;
            engineStats.b_4.encodedFrameWidth = localStats.videoStats.encodedFrameWidth;
            engineStats.b_4.encodedFrameHeight = localStats.videoStats.encodedFrameHeight;
            engineStats.b_4.encodedFrameCount = localStats.videoStats.encodedFrameCount;
            engineStats.b_4.codecType = localStats.videoStats.codecType;
        }
        return engineStats;
    }

    /**
     * The room handler calls go through this accessor, which returns the field as is, including
     * null.
     */
    private EventCallback getCallback() {
        return callback;
    }

    @Override
    public void onWarning(int warn) {
        Logger.i(LOG_TAG, "onWarning. warn = " + warn);
    }

    @Override
    public void onError(int err) {
        // Reports the code, then signals an engine error status with a single space as the uid.
        Logger.e(LOG_TAG, "onError " + err);
        ErrorReporter.reportEngineError(err);
        callback.onStatusChanged(" ", EStreamingStatus.eStreamEngineError);
    }

    @Override
    public void onSysStats(SysStats sysStats) {
    }

    @Override
    public void onNetworkTypeChanged(int type) {
        Logger.i(LOG_TAG, "onNetworkTypeChanged " + type);
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        Logger.i(LOG_TAG, "onConnectionStateChanged state:" + state + " reason:" + reason);
    }

    @Override
    public void onLoggerMessage(LogUtil.LogLevel logLevel, String message, Throwable throwable) {

    }

    @Override
    public void onFirstLocalVideoFrameCaptured(StreamIndex streamIndex, VideoFrameInfo videoFrameInfo) {
        Logger.i(LOG_TAG, "onFirstLocalVideoFrameCaptured streamIndex = " + streamIndex.toString() + " frameInfo = " + videoFrameInfo.toString());
    }

    @Override
    public void onAudioFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
        Logger.i(LOG_TAG, "onAudioFrameSendStateChanged uid = " + user.toString() + " state = " + state.value());
        // Only the sent state counts. true marks audio here, and false marks video in
        // onVideoFrameSendStateChanged.
        if (state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
            ErrorReporter.reportFirstAudioFrameSent(user.userId);
            callback.onFirstFrameSent(true);
        }
    }

    @Override
    public void onVideoFrameSendStateChanged(String roomId, RtcUser user, FirstFrameSendState state) {
        Logger.i(LOG_TAG, "onVideoFrameSendStateChanged uid = " + user.toString() + " state = " + state.value());
        if (state == FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT) {
            ErrorReporter.reportFirstVideoFrameSent(user.userId);
            callback.onFirstFrameSent(false);
        }
    }
}
