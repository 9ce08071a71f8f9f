/*
 * Walks one pod through a whole streaming session and prints each step. It parses a profile JSON,
 * builds the engine wrapper with a printing callback and configures one encoded stream sized to
 * the screen. It then joins the room and captures the screen into frames that a sink pushes to the
 * engine. Next, a second engine joins the same room as the client user and messages the pod. The
 * engine field is shared with PrintingCallback, which publishes streams once the join succeeds and
 * replies to each message, so it is set before joinChannel. Teardown stops and releases the
 * capture before leaving the room and destroying both engines.
 */
package app.stream.example;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Surface;

import app.stream.rtc.EventCallback;
import app.stream.rtc.FrameSink;
import app.stream.rtc.RtcEngineWrapper;
import app.stream.rtc.RtcEventHandler;
import app.stream.rtc.StreamingProfile;
import app.stream.rtc.VideoProfile;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.volcengine.cloudgame.cgengine.EStreamingStatus;
import com.volcengine.cloudgame.cgengine.StreamStats;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import video.capture.SurfaceTextureYuvCapture;
import video.stream.engine.config.ScreenSize;
import video.stream.engine.config.StreamSession;
import video.stream.engine.config.VideoConfig;

/**
 * The caller's part, with Robolectric as the Android host: a pod streams its screen into a room
 * of the RTC stand-in and talks with a client user there. It prints what happens and asserts
 * nothing. Run it with: mvn -B test -Dtest=StreamingExample
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {
    /**
     * Holds two media infos and one streaming info. Only the first media info is used below, so
     * its room, user ids, token and business id drive the run, while Fps 30 and Kbps 4000 shape
     * the single encoder stream.
     */
    static final String PROFILE = "{\"MediaInfos\":["
            + "{\"Protocol\":\"rtc\",\"AppId\":\"demo-app\",\"BusinessId\":\"demo-business\",\"RoomId\":\"room-42\","
            + "\"ClientUserId\":\"client-7\",\"PodUserId\":\"pod-1\",\"PodAppToken\":\"pod-token\"},"
            + "{\"Protocol\":\"rtc\",\"AppId\":\"demo-app\",\"RoomId\":\"room-43\",\"ClientUserId\":\"client-8\","
            + "\"PodUserId\":\"pod-2\",\"PodAppToken\":\"pod-token-2\"}],"
            + "\"StreamingInfo\":{\"Fps\":30,\"Kbps\":4000}}";

    /**
     * The sink and PrintingCallback both use this field, so it is assigned before the join and
     * before capture starts.
     */
    RtcEngineWrapper engine;

    static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // 1. The profile.
        StreamingProfile profile = new StreamingProfile(PROFILE);
        // Index 0 is room-42 as pod-1, with client-7 as the client user; the room-43 entry stays
        // unused.
        StreamingProfile.MediaInfo media = profile.getMediaInfo(0);
        print("profile: " + profile.getMediaInfoCount() + " media infos, " + profile.getFps() + " fps, "
                + profile.getKbps() + " kbps; room " + media.roomId + " as " + media.podUserId);

        // 2. The engine, with a callback that prints every event.
        engine = RtcEngineWrapper.create(context, media.appId, new RtcEventHandler(new PrintingCallback()), null, null);
        engine.setBusinessId(media.businessId);
        // Frames reach the engine only through pushVideoFrame in the sink below, so the external
        // video source is set before any capture starts.
        engine.setExternalVideoSource();
        engine.setExternalAudioSource(null, null);
        // The screen size from display metrics sizes both the encoder stream and the capture
        // regions, so captured frames match the encoder's size.
        Point screen = ScreenSize.getOversize();
        VideoProfile videoProfile = new VideoProfile();
        // With the profile's numbers this gives minKbps 4000 / 2 = 2000, maxKbps 4000 and 30 fps
        // at screen width x height, as the only stream.
        videoProfile.streams.add(new VideoProfile.VideoStream(profile.getKbps() / 2, profile.getKbps(),
                profile.getFps(), screen.x, screen.y));
        engine.setVideoEncoderConfig(videoProfile);

        // 3. Join; the callback publishes both streams on onJoinSuccess.
        engine.joinChannel(media.roomId, new UserInfo(media.podUserId, ""), media.podAppToken,
                ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME);

        // 4. The screen capture, whose frames are pushed to the engine.
        AtomicInteger pushed = new AtomicInteger();
        // Runs for each captured frame. The && short-circuits, so the counter only counts pushes
        // that returned true, and only the first three successful pushes are printed. The count is
        // an AtomicInteger because a lambda can only capture effectively final locals, and it is
        // read after capture stops.
        FrameSink sink = (frame, captureElapse, convertElapse) -> {
            if (engine.pushVideoFrame(frame.getRtcVideoFrame()) && pushed.incrementAndGet() <= 3) {
                print("frame pushed: " + frame.width + "x" + frame.height + " format " + frame.format
                        + " stride " + frame.stride);
            }
        };
        // One region covering the whole screen serves as both capture and crop region; the capture
        // region's size is the frame size, so frames come out at screen size, unrotated, with flip
        // mode 0.
        VideoConfig.Region region = new VideoConfig.Region(0, 0, screen.x, screen.y);
        StreamSession session = new StreamSession(
                new VideoConfig(new Rect(0, 0, screen.x, screen.y), region, region, Surface.ROTATION_0), 0);
        SurfaceTextureYuvCapture capture = new SurfaceTextureYuvCapture();
        // init must come before start; the sleep gives the capture time to deliver frames before
        // the client joins.
        capture.init(context, sink, session);
        capture.start();
        Thread.sleep(1200);

        // 5. A client user joins from a second engine, sends a text and a binary message.
        RTCVideo clientEngine = RTCVideo.createRTCVideoMulti(context, media.appId, new IRTCVideoEventHandler() {
        }, null, null);
        RTCRoom clientRoom = clientEngine.createRTCRoom(media.roomId);
        // Prints what the pod sends back. PrintingCallback answers each message with its length,
        // so the 29-character tap text comes back as received 29 chars.
        clientRoom.setRTCRoomEventHandler(new IRTCRoomEventHandler() {
            @Override
            public void onUserMessageReceived(String uid, String message) {
                print("client received from " + uid + ": " + message);
            }
        });
        // Joins the pod's room under the first media info's client user id.
        clientRoom.joinRoom("client-token", new UserInfo(media.clientUserId, ""),
                new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME, false, false, false));
        // Addressed to the pod user id, so the pod's onUserMessage prints it and replies.
        clientRoom.sendUserMessage(media.podUserId, "{\"event\":\"tap\",\"x\":10,\"y\":20}", MessageConfig.RELIABLE_ORDERED);
        // A protobuf Struct with event key and code 66; toByteArray below turns it into the bytes
        // of the binary message.
        Struct binary = Struct.newBuilder()
                .putFields("event", Value.newBuilder().setStringValue("key").build())
                .putFields("code", Value.newBuilder().setNumberValue(66).build())
                .build();
        clientRoom.sendUserBinaryMessage(media.podUserId, binary.toByteArray(), MessageConfig.RELIABLE_ORDERED);

        // 6. Stop, leave, destroy.
        capture.stop();
        capture.release();
        print("frames pushed: " + pushed.get());
        print("left the room: leaveChannel returned " + engine.leaveChannel());
        // destroy is static and takes no instance; the client engine is destroyed separately
        // through its own multi-instance call.
        RtcEngineWrapper.destroy();
        RTCVideo.destroyRTCVideoMulti(clientEngine);
    }

    /**
     * Inner rather than static, so it can reach the engine field to publish and reply.
     */
    class PrintingCallback implements EventCallback {
        @Override
        public void onUserJoined(String uid) {
            print("event: user joined " + uid);
        }

        @Override
        public void onUserLeave(String uid, int reason) {
            print("event: user left " + uid + " reason " + reason);
        }

        @Override
        public void onStatusChanged(String uid, EStreamingStatus status) {
            print("event: status " + status + " uid '" + uid + "'");
        }

        @Override
        public void onJoinSuccess() {
            print("event: joined the room; publishing audio and video");
            // Audio and video are both published here, only after the join has succeeded.
            engine.publishBothStreams();
        }

        @Override
        public void onStreamPublished(String uid, MediaStreamType type) {
            print("event: " + uid + " published " + type);
        }

        @Override
        public void onStreamUnpublished(String uid, MediaStreamType type) {
            print("event: " + uid + " unpublished " + type);
        }

        @Override
        public void onUserMessage(String uid, String message) {
            print("event: message from " + uid + ": " + message);
            // Replies to the sender only, through the pod's engine.
            engine.sendUserMessage(uid, "received " + message.length() + " chars");
        }

        @Override
        public void onLocalStreamStats(StreamStats stats) {
            // Only the video part is printed; sentKBitrate is a float and is rounded, so 3999.6
            // prints as 4000.
            if (stats.b_4 != null) {
                print("event: local video " + stats.b_4.encodedFrameWidth + "x" + stats.b_4.encodedFrameHeight + " at "
                        + stats.b_4.sentFrameRate + " fps, " + Math.round(stats.b_4.sentKBitrate) + " kbps");
            }
        }

        @Override
        public void onFirstFrameSent(boolean audio) {
            print("event: first " + (audio ? "audio" : "video") + " frame sent");
        }
    }
}
