/*
 * A test callback that turns each event into a short string in arrival order, so tests can check
 * which events came and in what sequence. It keeps only the latest stats report rather than a
 * history.
 */
package app.stream.rtc;

import com.ss.bytertc.engine.type.MediaStreamType;
import com.volcengine.cloudgame.cgengine.EStreamingStatus;
import com.volcengine.cloudgame.cgengine.StreamStats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each event as a line, and the last local stream stats. */
class RecordingCallback implements EventCallback {
    /**
     * Copy-on-write, so adds and reads from different threads need no locking, and iterating sees
     * a fixed snapshot.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so the last stats written are visible to a reading thread; each report overwrites
     * the one before.
     */
    volatile StreamStats stats;

    @Override
    public void onUserJoined(String uid) {
        events.add("joined " + uid);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        // Keeps only the uid, as in left client-7; the reason is dropped.
        events.add("left " + uid);
    }

    @Override
    public void onStatusChanged(String uid, EStreamingStatus status) {
        // Drops the uid and keeps only the status name, as in status eStreamEngineError.
        events.add("status " + status);
    }

    @Override
    public void onJoinSuccess() {
        events.add("join success");
    }

    @Override
    public void onStreamPublished(String uid, MediaStreamType type) {
        events.add("published " + uid + " " + type);
    }

    @Override
    public void onStreamUnpublished(String uid, MediaStreamType type) {
        events.add("unpublished " + uid + " " + type);
    }

    @Override
    public void onUserMessage(String uid, String message) {
        events.add("message " + uid + " " + message);
    }

    @Override
    public void onLocalStreamStats(StreamStats stats) {
        this.stats = stats;
    }

    @Override
    public void onFirstFrameSent(boolean audio) {
        // The boolean chooses between the two fixed texts, so tests can match them exactly.
        events.add(audio ? "first audio frame" : "first video frame");
    }
}
