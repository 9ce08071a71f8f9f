// Stand-in for the RTC SDK (see README): a room held in this process by its id and shared by
// every engine created here. Events reach the members' handlers on the calling thread.
package com.ss.bytertc.engine;

import android.text.TextUtils;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.FirstFrameSendState;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.type.PauseResumeControlMediaType;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RtcUser;
import com.ss.bytertc.engine.type.StreamRemoveReason;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCRoom {
    /** The join state for a missing token. */
    public static final int ERROR_INVALID_TOKEN = -1000;
    /** The engine error of a member whose uid joined the room again elsewhere. */
    public static final int ERROR_DUPLICATE_LOGIN = -1004;
    /** onUserLeave reasons. */
    public static final int USER_OFFLINE_QUIT = 0;
    public static final int USER_OFFLINE_SWITCH_TO_INVISIBLE = 2;

    /** Members of each room by room id; also the lock for all room and engine state. */
    static final Map<String, List<RTCRoom>> ROOMS = new HashMap<>();
    private static final AtomicLong nextMessageId = new AtomicLong(1);

    private final RTCVideo engine;
    private final String roomId;
    private IRTCRoomEventHandler handler;
    private UserInfo user;
    private RTCRoomConfig config;
    private boolean joined = false;
    private int joinCount = 0;
    private long joinTime;
    private boolean visible = true;
    /** MediaStreamType values as bits. */
    private int published = 0;
    private boolean audioSent = false;
    private boolean videoSent = false;
    /** Subscribed MediaStreamType bits by uid. */
    private final Map<String, Integer> subscribed = new HashMap<>();
    /** PauseResumeControlMediaType values as bits. */
    private int paused = 0;

    RTCRoom(RTCVideo engine, String roomId) {
        this.engine = engine;
        this.roomId = roomId;
    }

    public void setRTCRoomEventHandler(IRTCRoomEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Answers through onRoomStateChanged: state 0 once in the room, ERROR_INVALID_TOKEN for an
     * empty token. The other members are told onUserJoined while this user is visible, and a
     * member with the same uid is put out with ERROR_DUPLICATE_LOGIN.
     */
    public int joinRoom(String token, UserInfo userInfo, RTCRoomConfig config) {
        synchronized (ROOMS) {
            if (joined) {
                return -1;
            }
            long start = System.currentTimeMillis();
            user = userInfo;
            this.config = config;
            // Only an empty token is refused here and any other string joins, whereas the SDK
            // checks the token with its service and refuses one that does not fit the app, room
            // and user.
            if (TextUtils.isEmpty(token)) {
                handler.onRoomStateChanged(roomId, userInfo.getUid(), ERROR_INVALID_TOKEN, "{}");
                return 0;
            }
            RTCRoom previous = member(userInfo.getUid());
            if (previous != null) {
                previous.leaveRoom();
                previous.engine.handler.onError(ERROR_DUPLICATE_LOGIN);
            }
            ROOMS.computeIfAbsent(roomId, id -> new ArrayList<>()).add(this);
            joined = true;
            joinTime = System.currentTimeMillis();
            int elapsed = (int) (joinTime - start);
            String extraInfo;
            try {
                extraInfo = new JSONObject().put("elapsed", elapsed).put("join_type", joinCount++ > 0 ? 1 : 0)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            handler.onRoomStateChanged(roomId, userInfo.getUid(), 0, extraInfo);
            if (visible) {
                for (RTCRoom other : others()) {
                    other.handler.onUserJoined(user, elapsed);
                }
            }
            if (config.isAutoPublish) {
                publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_BOTH);
            }
            return 0;
        }
    }

    /** The others are told onUserLeave while this user is visible; this one onLeaveRoom. */
    public int leaveRoom() {
        synchronized (ROOMS) {
            if (!joined) {
                return 0;
            }
            List<RTCRoom> members = ROOMS.get(roomId);
            members.remove(this);
            if (members.isEmpty()) {
                ROOMS.remove(roomId);
            }
            joined = false;
            published = 0;
            if (visible) {
                for (RTCRoom other : members) {
                    other.handler.onUserLeave(user.getUid(), USER_OFFLINE_QUIT);
                }
            }
            int seconds = (int) ((System.currentTimeMillis() - joinTime) / 1000);
            handler.onLeaveRoom(new RTCRoomStats(seconds, members.size()));
            return 0;
        }
    }

    /** Leaves the room if in it, and drops this room from its engine. */
    public void destroy() {
        synchronized (ROOMS) {
            leaveRoom();
            engine.rooms.remove(this);
        }
    }

    /** -1 before joining. The others see onUserPublishStream while this user is visible. */
    public int publishStream(MediaStreamType type) {
        synchronized (ROOMS) {
            if (!joined) {
                return -1;
            }
            published |= type.value();
            audioSent &= (type.value() & MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO.value()) == 0;
            videoSent &= (type.value() & MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO.value()) == 0;
            if (visible) {
                for (RTCRoom other : others()) {
                    other.handler.onUserPublishStream(user.getUid(), type);
                }
            }
            return 0;
        }
    }

    public int unpublishStream(MediaStreamType type) {
        synchronized (ROOMS) {
            if (!joined) {
                return -1;
            }
            published &= ~type.value();
            if (visible) {
                for (RTCRoom other : others()) {
                    other.handler.onUserUnpublishStream(user.getUid(), type,
                            StreamRemoveReason.STREAM_REMOVE_REASON_UNPUBLISH);
                }
            }
            return 0;
        }
    }

    public void subscribeStream(String uid, MediaStreamType type) {
        synchronized (ROOMS) {
            subscribed.merge(uid, type.value(), (a, b) -> a | b);
        }
    }

    public void unsubscribeStream(String uid, MediaStreamType type) {
        synchronized (ROOMS) {
            subscribed.merge(uid, 0, (a, b) -> a & ~type.value());
        }
    }

    public void pauseAllSubscribedStream(PauseResumeControlMediaType type) {
        synchronized (ROOMS) {
            paused |= type.value();
        }
    }

    public void resumeAllSubscribedStream(PauseResumeControlMediaType type) {
        synchronized (ROOMS) {
            paused &= ~type.value();
        }
    }

    /** A new message id; the message reaches uid if it is in this room. */
    public long sendUserMessage(String uid, String message, MessageConfig config) {
        // The config is ignored and the receiver's handler is called at once on this thread. The
        // SDK sends over the network and reports the outcome through onUserMessageSendResult,
        // which this stub never raises.
        synchronized (ROOMS) {
            RTCRoom to = joined ? member(uid) : null;
            if (to != null) {
                to.handler.onUserMessageReceived(user.getUid(), message);
            }
            return nextMessageId.getAndIncrement();
        }
    }

    public long sendUserBinaryMessage(String uid, byte[] message, MessageConfig config) {
        synchronized (ROOMS) {
            RTCRoom to = joined ? member(uid) : null;
            if (to != null) {
                to.handler.onUserBinaryMessageReceived(user.getUid(),
                        ByteBuffer.wrap(Arrays.copyOf(message, message.length)));
            }
            return nextMessageId.getAndIncrement();
        }
    }

    /** -1 for an empty token. */
    public int updateToken(String token) {
        return TextUtils.isEmpty(token) ? -1 : 0;
    }

    /**
     * An invisible user is not announced: turning invisible in a room looks like leaving to the
     * others, and turning visible again like joining.
     */
    public int setUserVisibility(boolean visible) {
        synchronized (ROOMS) {
            if (joined && visible != this.visible) {
                for (RTCRoom other : others()) {
                    if (visible) {
                        other.handler.onUserJoined(user, 0);
                    } else {
                        other.handler.onUserLeave(user.getUid(), USER_OFFLINE_SWITCH_TO_INVISIBLE);
                    }
                }
            }
            this.visible = visible;
            return 0;
        }
    }

    /** Raises the first-frame event for the first video frame after publishing video. */
    void onVideoFrameSent() {
        if (joined && !videoSent && (published & MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO.value()) != 0) {
            videoSent = true;
            engine.handler.onVideoFrameSendStateChanged(roomId, new RtcUser(user.getUid(), ""),
                    FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT);
        }
    }

    /**
     * Raises the first-frame event for the first audio frame after publishing audio, and hands the
     * audio to each member that subscribed to it and did not pause remote audio.
     */
    void onAudioFrameSent(byte[] audio) {
        if (!joined || (published & MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO.value()) == 0) {
            return;
        }
        if (!audioSent) {
            audioSent = true;
            engine.handler.onAudioFrameSendStateChanged(roomId, new RtcUser(user.getUid(), ""),
                    FirstFrameSendState.FIRST_FRAME_SEND_STATE_SENT);
        }
        int audioBit = MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO.value();
        for (RTCRoom other : others()) {
            boolean wanted = other.config.isAutoSubscribeAudio
                    || (other.subscribed.getOrDefault(user.getUid(), 0) & audioBit) != 0;
            if (wanted && (other.paused & PauseResumeControlMediaType.AUDIO.value()) == 0) {
                other.engine.receivedAudio.add(audio);
            }
        }
    }

    void onLocalStreamStats(LocalStreamStats stats) {
        if (joined && published != 0) {
            handler.onLocalStreamStats(stats);
        }
    }

    private RTCRoom member(String uid) {
        for (RTCRoom member : ROOMS.getOrDefault(roomId, new ArrayList<>())) {
            if (member.user.getUid().equals(uid)) {
                return member;
            }
        }
        return null;
    }

    private List<RTCRoom> others() {
        List<RTCRoom> others = new ArrayList<>(ROOMS.getOrDefault(roomId, new ArrayList<>()));
        others.remove(this);
        return others;
    }
}
