/*
 * Runs the RTC engine wrapper under Robolectric against a second SDK engine that joins the same
 * room as user "client", so each wrapper call is checked by what reaches the other side. setUp
 * builds the wrapper's single engine with the pod recorder's handler, and a peer engine whose room
 * reports to the client recorder. tearDown destroys both so each test starts from fresh engines.
 * Most tests call joinBoth first, because rooms pass publish events, messages and audio only
 * between joined members, and they assert on the event strings each recorder collected.
 */
package app.stream.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.ss.bytertc.engine.RTCRoom;
import com.ss.bytertc.engine.RTCRoomConfig;
import com.ss.bytertc.engine.RTCVideo;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.type.MediaStreamType;
import com.ss.bytertc.engine.type.MessageConfig;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.videocapture.GameVideoFrame;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wrapper and its event handler as a caller joins them, with a second engine of the RTC
 * stand-in in the same room as the remote user "client".
 */
@RunWith(RobolectricTestRunner.class)
public class RtcEngineWrapperTest {
    static final String ROOM = "room-1";
    /**
     * The peer's room settings, with all flags off: it publishes nothing on join and takes the
     * pod's audio only after subscribing. The exact event lists and the pushed-audio test count on
     * both.
     */
    static final RTCRoomConfig CONFIG = new RTCRoomConfig(ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME, false, false, false);

    RecordingCallback pod = new RecordingCallback();
    RecordingCallback client = new RecordingCallback();
    RtcEngineWrapper wrapper;
    RTCVideo peer;
    RTCRoom peerRoom;

    @Before
    public void setUp() {
        // create keeps this as the one instance and returns it again for later calls whatever
        // their arguments, as the first test shows. tearDown therefore has to destroy it, or the
        // next test would get this engine back.
        wrapper = RtcEngineWrapper.create(RuntimeEnvironment.getApplication(), "app", new RtcEventHandler(pod), null, null);
        RtcEventHandler peerHandler = new RtcEventHandler(client);
        peer = RTCVideo.createRTCVideoMulti(RuntimeEnvironment.getApplication(), "app", peerHandler, null, null);
        peerRoom = peer.createRTCRoom(ROOM);
        // Set before any join: RTCRoom.joinRoom reports to this handler unconditionally, so
        // joining without it would throw a NullPointerException.
        peerRoom.setRTCRoomEventHandler(peerHandler.getRoomEventHandler());
    }

    @After
    public void tearDown() {
        // A test may already have destroyed the instance itself, so destroy runs only when one is
        // left.
        if (RtcEngineWrapper.instance != null) {
            RtcEngineWrapper.destroy();
        }
        // RTCRoom keeps its room registry in a static map that outlives a test, so the peer engine
        // is torn down every time as well.
        RTCVideo.destroyRTCVideoMulti(peer);
    }

    /**
     * The peer joins first, so it is already a member when the pod joins and gets onUserJoined.
     * The client's list then starts with its own "join success" followed by "joined pod", and the
     * pod's list gets no "joined client".
     */
    void joinBoth() {
        peerRoom.joinRoom("token", new UserInfo("client", ""), CONFIG);
        // true only says the join was started: a refused token still returns true and reports
        // through the events, as refusedJoinReportsJoinFailed shows.
        assertTrue(wrapper.joinChannel(ROOM, new UserInfo("pod", ""), "token", ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME));
    }

    /**
     * A minimal I420 frame: 8 x 4 luma is 32 bytes, plus two 4 x 2 chroma planes of 8 bytes each,
     * which makes 48 bytes, or 8 * 4 * 3 / 2. The timestamp is in nanoseconds and becomes 5000
     * microseconds for the engine.
     */
    static GameVideoFrame yuvFrame(int format) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = format;
        frame.width = frame.stride = 8;
        frame.height = 4;
        frame.rotation = 90;
        frame.timestamp = 5_000_000;
        frame.buffer = ByteBuffer.allocateDirect(8 * 4 * 3 / 2);
        return frame;
    }

    @Test
    public void createKeepsOneInstanceAndRefusesMissingArguments() {
        assertNotNull(wrapper);
        // A second create hands back the same wrapper and ignores its new app id and handler.
        assertSame(wrapper, RtcEngineWrapper.create(RuntimeEnvironment.getApplication(), "other", new RtcEventHandler(client), null, null));
        assertNull(RtcEngineWrapper.create(null, "app", new RtcEventHandler(pod), null, null));
        assertNull(RtcEngineWrapper.create(RuntimeEnvironment.getApplication(), "app", null, null, null));

        RtcEngineWrapper.destroy();
        assertNull(RtcEngineWrapper.instance);
        // Tried with no instance in place, so the null comes from refusing the empty app id rather
        // than from an existing wrapper being returned.
        assertNull(RtcEngineWrapper.create(RuntimeEnvironment.getApplication(), "", new RtcEventHandler(pod), null, null));
        // A failed create leaves nothing behind: the next one makes a working engine.
        RtcEngineWrapper again = RtcEngineWrapper.create(RuntimeEnvironment.getApplication(), "app", new RtcEventHandler(pod), null, null);
        assertNotNull(again.rtcVideo);
    }

    @Test
    public void joinAndLeaveReachBothSides() {
        // Leaving before any join is refused with -1 rather than treated as done.
        assertEquals(-1, wrapper.leaveChannel());
        joinBoth();
        assertTrue(pod.events.contains("join success"));
        assertTrue(client.events.contains("joined pod"));

        assertEquals(0, wrapper.leaveChannel());
        assertTrue(client.events.contains("left pod"));
    }

    @Test
    public void refusedJoinReportsJoinFailed() {
        // RTCRoom.joinRoom refuses the empty token through onRoomStateChanged with
        // ERROR_INVALID_TOKEN, and the handler turns that into this single status event. Because
        // the whole list is compared, no "join success" or other event came with it.
        assertTrue(wrapper.joinChannel(ROOM, new UserInfo("pod", ""), "", ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME));
        assertEquals(List.of("status eStreamUserJoinFailed"), pod.events);
    }

    @Test
    public void publishAndMuteAreSeenByThePeer() {
        joinBoth();
        wrapper.publishBothStreams();
        wrapper.muteLocalAudio(true);
        wrapper.muteLocalVideo(false);
        // publishBothStreams gives one BOTH event. Muting local audio unpublishes audio and
        // unmuting video publishes video, and the peer sees each in call order.
        assertEquals(List.of("join success", "joined pod", "published pod RTC_MEDIA_STREAM_TYPE_BOTH",
                "unpublished pod RTC_MEDIA_STREAM_TYPE_AUDIO", "published pod RTC_MEDIA_STREAM_TYPE_VIDEO"), client.events);

        // Publishing works the other way too: the pod's room handler records the client's stream.
        peerRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO);
        assertTrue(pod.events.contains("published client RTC_MEDIA_STREAM_TYPE_VIDEO"));
    }

    @Test
    public void remoteAudioFollowsSubscriptionAndPause() {
        joinBoth();
        peer.setAudioSourceType(com.ss.bytertc.engine.data.AudioSourceType.AUDIO_SOURCE_TYPE_EXTERNAL);
        peerRoom.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        byte[] pcm = {1, 2, 3, 4};
        AudioFrame pulled = new AudioFrame(new byte[4], 2, AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_MONO);

        peer.pushExternalAudioFrame(new AudioFrame(pcm, 2, AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_MONO));
        wrapper.pullAudioFrame(pulled);
        // Until the pod subscribes nothing is queued for it: RTCRoom.onAudioFrameSent hands audio
        // only to members that subscribed to it or auto subscribe audio.
        assertArrayEquals("not subscribed", new byte[4], pulled.buffer);

        wrapper.subscribeStream("client", MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        // Muting all remote audio stops delivery while the subscription stays, as the next pull
        // shows.
        wrapper.muteAllRemoteAudio(true);
        peer.pushExternalAudioFrame(new AudioFrame(pcm, 2, AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_MONO));
        wrapper.pullAudioFrame(pulled);
        assertArrayEquals("paused", new byte[4], pulled.buffer);

        wrapper.muteAllRemoteAudio(false);
        // Muting remote video returns 0 and leaves the audio path alone, so this frame gets
        // through.
        assertEquals(0, wrapper.muteAllRemoteVideo(true));
        peer.pushExternalAudioFrame(new AudioFrame(pcm, 2, AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_MONO));
        wrapper.pullAudioFrame(pulled);
        assertArrayEquals(pcm, pulled.buffer);

        wrapper.unsubscribeStream("client", MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        peer.pushExternalAudioFrame(new AudioFrame(pcm, 2, AudioSampleRate.AUDIO_SAMPLE_RATE_48000, AudioChannel.AUDIO_CHANNEL_MONO));
        wrapper.pullAudioFrame(pulled);
        // Even after a frame did arrive, this pull reads zeros: a pull with nothing queued
        // overwrites the buffer with silence rather than leaving the old bytes.
        assertArrayEquals("unsubscribed", new byte[4], pulled.buffer);
    }

    @Test
    public void externalAudioIsPushedToThePeer() {
        // A wrapper made with new has no engine, so pullAudioFrame returns -1 without using its
        // argument, even a null one.
        assertEquals(-1, new RtcEngineWrapper().pullAudioFrame(null));
        joinBoth();
        wrapper.setExternalAudioSource(null, null);
        // Audio must also be published: RTCRoom.onAudioFrameSent drops pushed audio while the
        // audio bit is unpublished.
        wrapper.publishBothStreams();
        // The peer's CONFIG does not auto subscribe, so it subscribes to the pod's audio by name.
        peerRoom.subscribeStream("pod", MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO);
        byte[] pcm = {9, 8, 7, 6};
        assertEquals(0, wrapper.pushAudioFrame(new AudioFrame(pcm, 1, AudioSampleRate.AUDIO_SAMPLE_RATE_16000, AudioChannel.AUDIO_CHANNEL_STEREO)));
        // The first audio frame after publishing raises onAudioFrameSendStateChanged once, and the
        // handler records that.
        assertTrue(pod.events.contains("first audio frame"));

        // What the peer pulls is the pushed audio, then silence.
        AudioFrame pulled = new AudioFrame(new byte[6], 3, AudioSampleRate.AUDIO_SAMPLE_RATE_16000, AudioChannel.AUDIO_CHANNEL_MONO);
        // The pushed stereo frame travels as raw bytes and the mono pull does not convert it: only
        // byte counts matter, with 4 bytes pushed into a 6-byte pull.
        assertEquals(0, peer.pullExternalAudioFrame(pulled));
        assertArrayEquals(new byte[] {9, 8, 7, 6, 0, 0}, pulled.buffer);
    }

    @Test
    public void userMessagesBothWays() {
        joinBoth();
        // Message ids come from one process-wide counter shared by text and binary messages, so a
        // later send gets a larger id.
        long first = wrapper.sendUserMessage("client", "hello");
        long second = wrapper.sendUserBinaryMessage("client", new byte[] {1});
        assertTrue(second > first);
        assertTrue(client.events.contains("message pod hello"));

        peerRoom.sendUserMessage("pod", "tap", MessageConfig.RELIABLE_ORDERED);
        Struct struct = Struct.newBuilder().putFields("key", Value.newBuilder().setNumberValue(3).build()).build();
        // A binary message that parses as a protobuf Struct reaches the handler as JSON. Struct
        // numbers are doubles, so 3 prints as 3.0.
        peerRoom.sendUserBinaryMessage("pod", struct.toByteArray(), MessageConfig.RELIABLE_ORDERED);
        peerRoom.sendUserBinaryMessage("pod", new byte[] {(byte) 0xff, 1, 2}, MessageConfig.RELIABLE_ORDERED);
        // Comparing the whole list shows two things: the payload that is not a Struct produced no
        // event, and the pod never saw "joined client" because the client joined first.
        assertEquals(List.of("join success", "message client tap", "message client {\"key\":3.0}"), pod.events);
    }

    @Test
    public void encoderConfigAppliesSizeLimitFrameRateAndHevcPercentage() throws Exception {
        joinBoth();
        wrapper.setExternalVideoSource();
        VideoProfile profile = new VideoProfile();
        profile.streams.add(new VideoProfile.VideoStream(1000, 8000, 60, 1920, 1080));
        // The 1280 width limit scales the 1920-wide profile down, as getWidth shows afterwards.
        wrapper.setSizeLimit(1280, 0);
        wrapper.setFrameRate(90);
        // The later frame rate replaces the earlier one, so 90 then 24 leaves 24, which also caps
        // the sent rate checked below.
        wrapper.setFrameRate(24);
        wrapper.setHevcPercentage(0.5);
        assertEquals(0, wrapper.setVideoEncoderConfig(profile));
        assertEquals(1280, wrapper.getWidth());
        assertEquals(24, wrapper.getFrameRate());
        // A later profile of another size keeps the first size whole, never half of each.
        VideoProfile smaller = new VideoProfile();
        smaller.streams.add(new VideoProfile.VideoStream(1000, 8000, 30, 1280, 720));
        assertEquals(0, wrapper.setVideoEncoderConfig(smaller));

        StreamStats.VideoStats video = pushVideoUntilStats().b_4;
        assertEquals(640, video.encodedFrameWidth);
        assertEquals(540, video.encodedFrameHeight);
        assertTrue(video.sentFrameRate <= 24);
    }

    /**
     * Unmutes local video so the room counts video as published, because RTCRoom passes local
     * stream stats on only while something is published. Frames are then pushed every 20 ms until
     * the pod's recorder holds stats or three stats intervals pass, and the method fails if none
     * came.
     */
    StreamStats pushVideoUntilStats() throws InterruptedException {
        wrapper.muteLocalVideo(false);
        long end = System.currentTimeMillis() + 3 * RTCVideo.STATS_INTERVAL_MS;
        while (pod.stats == null && System.currentTimeMillis() < end) {
            assertTrue(wrapper.pushVideoFrame(yuvFrame(GameVideoFrame.PixelFormat.I420).getRtcVideoFrame()));
            Thread.sleep(20);
        }
        assertNotNull(pod.stats);
        return pod.stats;
    }

    @Test
    public void engineEventsReachTheCallback() throws Exception {
        joinBoth();
        wrapper.setExternalVideoSource();
        StreamStats stats = pushVideoUntilStats();
        assertTrue(pod.events.contains("first video frame"));
        assertNull("no audio was pushed", stats.a);
        // With no encoder config set, the encoded width is the pushed frame's own 8 pixels.
        assertEquals(8, stats.b_4.encodedFrameWidth);
        assertTrue(stats.b_4.inputFrameRate > 0);

        // The same uid joining again elsewhere puts the pod out with an engine error.
        RTCRoom second = peer.createRTCRoom(ROOM);
        second.setRTCRoomEventHandler(new RtcEventHandler(client).getRoomEventHandler());
        second.joinRoom("token", new UserInfo("pod", ""), CONFIG);
        assertTrue(pod.events.contains("status eStreamEngineError"));
        assertTrue(client.events.contains("left pod"));
    }

    @Test
    public void tokenRoleAndBusinessId() {
        // Without an engine setBusinessId returns -1; with one it succeeds even before any join.
        assertEquals(-1, new RtcEngineWrapper().setBusinessId("biz"));
        assertEquals(0, wrapper.setBusinessId("biz"));
        joinBoth();
        assertEquals(0, wrapper.renewToken("new"));
        // An empty token is refused with -1, the same rule RTCRoom.updateToken applies.
        assertEquals(-1, wrapper.renewToken(""));

        // The audience role hides the pod and the broadcaster role shows it again.
        // RTCRoom.setUserVisibility tells the peer these as a leave and a join, hence "left pod"
        // then "joined pod".
        wrapper.setClientRole(ClientRole.CLIENT_ROLE_AUDIENCE);
        wrapper.setClientRole(ClientRole.CLIENT_ROLE_BROADCASTER);
        assertEquals(List.of("join success", "joined pod", "left pod", "joined pod"), client.events);
    }
}
