/*
 * Declares the engine events a caller receives: membership changes, error statuses, join success,
 * publishing per stream type, user messages, local stats and the first sent frame. The example
 * prints them and the test callback records them.
 */
package app.stream.rtc;

import com.ss.bytertc.engine.type.MediaStreamType;
import com.volcengine.cloudgame.cgengine.EStreamingStatus;
import com.volcengine.cloudgame.cgengine.StreamStats;

/**
 * Events that RtcEventHandler passes on to the library's caller, who implements this.
 */
public interface EventCallback {
    void onUserJoined(String uid);

    void onUserLeave(String uid, int reason);

    /**
     * The status is one of the EStreamingStatus values: a failed user join or an engine error.
     */
    void onStatusChanged(String uid, EStreamingStatus status);

    void onJoinSuccess();

    void onStreamPublished(String uid, MediaStreamType type);

    void onStreamUnpublished(String uid, MediaStreamType type);

    /**
     * The message text arrives as a string keyed by the sender's uid.
     */
    void onUserMessage(String uid, String message);

    void onLocalStreamStats(StreamStats stats);

    /**
     * @param audio true for the first audio frame, false for the first video frame
     */
    void onFirstFrameSent(boolean audio);
}
