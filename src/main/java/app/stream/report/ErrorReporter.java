/*
 * Formats named events as "event: detail" lines and logs them at info level under one tag. Each
 * specific report method only builds the detail text.
 */
package app.stream.report;

import com.volcengine.cloudgame.cgengine.Logger;

/**
 * Reports stream events and errors; each report is logged.
 */
public class ErrorReporter {
    public static final String LOG_TAG = "ErrorReporter";

    /**
     * For example, reportUserLeave("client-7", 1) logs "user_leave: uid client-7 reason 1" under
     * the ErrorReporter tag.
     */
    public static void report(String event, String detail) {
        Logger.i(LOG_TAG, event + ": " + detail);
    }

    public static void reportUserJoined(String uid) {
        report("user_joined", "uid " + uid);
    }

    public static void reportUserLeave(String uid, int reason) {
        report("user_leave", "uid " + uid + " reason " + reason);
    }

    public static void reportJoinRoomFailed(int state) {
        report("join_room_failed", "state " + state);
    }

    public static void reportJoinRoomSuccess(int elapsed) {
        report("join_room_success", "elapsed " + elapsed);
    }

    public static void reportEngineError(int err) {
        report("engine_error", "error " + err);
    }

    public static void reportFirstAudioFrameSent(String uid) {
        report("first_audio_frame_sent", "uid " + uid);
    }

    public static void reportFirstVideoFrameSent(String uid) {
        report("first_video_frame_sent", "uid " + uid);
    }
}
