/*
 * Checks how GameVideoFrame turns its fields into the RTC SDK's raw and encoded frame types: the
 * plane layout for each pixel format, rotation, timestamp units, texture fields, codec mapping and
 * the refusal of formats it cannot convert. It also checks the file dump helper.
 */
package com.volcengine.cloudgame.videocapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.VideoFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameVideoFrameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The width is 8 but the stride is 10, so plane sizes must follow the stride, giving a buffer
     * of 10 * 4 * 3 / 2 = 60 bytes. Texture id and matrix are set on every frame so the texture
     * test can check them.
     */
    static GameVideoFrame frame(int format) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = format;
        frame.width = 8;
        frame.stride = 10;
        frame.height = 4;
        frame.rotation = 270;
        frame.timestamp = 7_000_000;
        frame.buffer = ByteBuffer.allocateDirect(10 * 4 * 3 / 2);
        frame.textureId = 5;
        frame.transform = new float[16];
        return frame;
    }

    @Test
    public void i420SplitsThreePackedPlanes() {
        VideoFrame video = frame(GameVideoFrame.PixelFormat.I420).getRtcVideoFrame();
        assertEquals(VideoPixelFormat.I420, video.pixelFormat);
        assertEquals(VideoRotation.VIDEO_ROTATION_270, video.rotation);
        // 7_000_000 nanoseconds become 7000 microseconds.
        assertEquals(7000, video.timeStampUs);
        // Luma is stride x height = 10 x 4 = 40 bytes. Each chroma plane has half the stride and
        // half the rows, 5 x 2 = 10 bytes, so the three planes fill the 60-byte buffer back to
        // back.
        assertEquals(40, video.planeData[0].remaining());
        assertEquals(10, video.planeData[1].remaining());
        assertEquals(10, video.planeData[2].remaining());
        assertArrayEquals(new int[] {10, 5, 5}, video.planeStride);
    }

    @Test
    public void nv12HasLumaAndInterleavedChroma() {
        GameVideoFrame frame = frame(GameVideoFrame.PixelFormat.NV12);
        VideoFrame video = frame.getRtcVideoFrame();
        assertEquals(VideoPixelFormat.NV12, video.pixelFormat);
        assertEquals(40, video.planeData[0].remaining());
        // NV12 keeps one chroma plane of interleaved U and V at the full stride, 10 x 2 = 20
        // bytes. There is no third plane, so its stride is 0.
        assertEquals(20, video.planeData[1].remaining());
        assertArrayEquals(new int[] {10, 10, 0}, video.planeStride);
        // Slicing the planes leaves the frame's own buffer position and limit as they were, so the
        // frame can be converted again.
        assertEquals(0, frame.buffer.position());
        assertEquals(60, frame.buffer.limit());
    }

    @Test
    public void texturesCarryTheirIdAndMatrix() {
        GameVideoFrame oes = frame(GameVideoFrame.PixelFormat.TEXTURE_OES);
        VideoFrame video = oes.getRtcVideoFrame();
        assertEquals(VideoPixelFormat.TEXTURE_OES, video.pixelFormat);
        assertEquals(5, video.textureId);
        // The matrix array is shared with the SDK frame, not copied, so changing it later changes
        // both.
        assertSame(oes.transform, video.textureMatrix);
        assertEquals(VideoPixelFormat.TEXTURE_2D, frame(GameVideoFrame.PixelFormat.TEXTURE_2D).getRtcVideoFrame().pixelFormat);
    }

    @Test
    public void otherFormatsThrow() {
        // RGBA has no raw mapping, and AVC is an encoded format that only getRtcVideoEncodedFrame
        // accepts.
        assertThrows(IllegalArgumentException.class, () -> frame(GameVideoFrame.PixelFormat.RGBA).getRtcVideoFrame());
        assertThrows(IllegalArgumentException.class, () -> frame(GameVideoFrame.PixelFormat.AVC).getRtcVideoFrame());
    }

    @Test
    public void encodedFramesMapTheCodec() {
        GameVideoFrame hevc = frame(GameVideoFrame.PixelFormat.HEVC);
        hevc.frameType = 1;
        RTCEncodedVideoFrame encoded = hevc.getRtcVideoEncodedFrame();
        assertEquals(VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1, encoded.videoCodecType);
        assertEquals(VideoPictureType.VIDEO_PICTURE_TYPE_I, encoded.videoPictureType);
        assertEquals(7000, encoded.timestampUs);
        assertEquals(VideoCodecType.VIDEO_CODEC_TYPE_H264, frame(GameVideoFrame.PixelFormat.AVC).getRtcVideoEncodedFrame().videoCodecType);
    }

    @Test
    public void dumpByteBufferWritesOrAppends() throws Exception {
        File file = new File(folder.getRoot(), "dump.yuv");
        // Writing without append creates or truncates the file and writing with append adds to its
        // end. The file therefore holds 1, 2, 3, and after the third write, which does not append,
        // only 4.
        GameVideoFrame.dumpByteBuffer(ByteBuffer.wrap(new byte[] {1, 2}), file.getPath(), false);
        GameVideoFrame.dumpByteBuffer(ByteBuffer.wrap(new byte[] {3}), file.getPath(), true);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        GameVideoFrame.dumpByteBuffer(ByteBuffer.wrap(new byte[] {4}), file.getPath(), false);
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(file.toPath()));
    }
}
