/*
 * Holds one captured game video frame in public fields and converts it into a ByteRTC frame
 * object. Callers fill in width, height, stride, format, timestamp (in nanoseconds), rotation and
 * the payload for that format. They then call getRtcVideoFrame for raw CPU or GL texture frames,
 * or getRtcVideoEncodedFrame for H.264/HEVC data. The CPU paths cut the shared buffer into plane
 * slices starting at index 0 and reset its position and limit afterwards. dumpByteBuffer writes a
 * buffer's remaining bytes to a file.
 */
package com.volcengine.cloudgame.videocapture;

import android.opengl.EGLContext;
import android.opengl.GLES30;

import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.VideoFrame;
import com.ss.bytertc.engine.video.builder.CpuBufferVideoFrameBuilder;
import com.ss.bytertc.engine.video.builder.GLTextureVideoFrameBuilder;
import com.volcengine.cloudgame.cgengine.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

public class GameVideoFrame {
    public final String TAG = "GameVideoFrame";

    /**
     * Codes stored in format; getRtcVideoFrame handles I420, NV12, TEXTURE_OES and TEXTURE_2D,
     * while getRtcVideoEncodedFrame maps AVC and HEVC.
     */
    public interface PixelFormat {
        int RGBA = 0;
        int I420 = 1;
        int NV12 = 2;
        int NV21 = 3;
        int AVC = 4;
        int HEVC = 5;
        int TEXTURE_2D = 10;
        int TEXTURE_OES = 11;
    }

    /**
     * stride is the byte length of one luma row and sets the plane sizes; width and height go to
     * the builders unchanged.
     */
    public int width, height, stride; //shared parameters
    public int format;
    /**
     * In nanoseconds; each conversion truncates to microseconds, e.g. 33,366,999 ns becomes 33,366
     * µs.
     */
    public long timestamp;
    public int rotation;
    /**
     * Texture matrix, passed only on the two texture paths.
     */
    public float[] transform;
    public ByteBuffer buffer;
    public ByteBuffer extentData;
    public int textureId;
    /**
     * EGL context that owns textureId; read only by the texture paths.
     */
    public EGLContext eglContext14 = null;
    public int frameType = 0;    // only used with H264 & HEVC
    public int glTarget;
    public long cuArray;
    public long cuCtx;

    public long captureElapse;
    public long convertElapse;

    /**
     * Writes from the buffer's position to its limit and advances the position; append=false
     * truncates the file first. IO errors are printed, not thrown, and the channel is closed in
     * finally even when the write fails.
     */
    public static void dumpByteBuffer(ByteBuffer buffer, String path, boolean append) {
        File file = new File(path);
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(file, append).getChannel();
            outChannel.write(buffer);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any format other than the four handled here throws IllegalArgumentException; on the CPU
     * paths buffer ends with position 0 and limit at capacity.
     */
    public VideoFrame getRtcVideoFrame() throws IllegalArgumentException {
        VideoFrame videoFrame;
        if (format == PixelFormat.I420) {
            buffer.position(0);
            buffer.limit(buffer.capacity());
            CpuBufferVideoFrameBuilder cpuBufferVideoFrameBuilder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.I420);

            int luminaStride = stride;
            // I420 planes are packed back to back: Y takes stride*height bytes, and U and V a
            // quarter each. With stride 1280 and height 720, Y is 921,600 bytes, U and V 230,400
            // each, and the chroma stride is 640; odd values round down.
            int luminaSize = luminaStride * height;

            int chromaStride = luminaStride / 2;
            int chromaSize = luminaSize / 4;
            {
                //split yuv planes
                buffer.position(0);
                buffer.limit(luminaSize);
                ByteBuffer lumina = buffer.slice();
                // The limit is set before the position moves each time, because Buffer.position
                // throws if the new position is past the limit.
                buffer.limit(luminaSize + chromaSize);
                buffer.position(luminaSize);
                ByteBuffer chromaU = buffer.slice();
                buffer.limit(buffer.capacity());
                buffer.position(luminaSize + chromaSize);
                // V runs to capacity, so any bytes after the three planes end up in the V slice.
                ByteBuffer chromaV = buffer.slice();
                // Restores the full view so the caller sees the buffer as it was handed in.
                buffer.position(0);
                buffer.limit(buffer.capacity());

                cpuBufferVideoFrameBuilder
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, lumina)
                    .setPlaneStride(0, luminaStride)
                    .setPlaneData(1, chromaU)
                    .setPlaneStride(1, chromaStride)
                    .setPlaneData(2, chromaV)
                    .setPlaneStride(2, chromaStride)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                videoFrame = cpuBufferVideoFrameBuilder.build();
            }
        } else if (format == PixelFormat.NV12) {
            CpuBufferVideoFrameBuilder cpuBufferVideoFrameBuilder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.NV12);

            // NV12 has a Y plane of stride*height bytes followed by one interleaved UV plane with
            // the same stride. For 1280x720 with stride 1280, UV starts at byte 921,600 and takes
            // the rest of the buffer.
            int luminaSize = stride * height;
            buffer.position(0);
            buffer.limit(luminaSize);
            ByteBuffer lumina = buffer.slice();
            buffer.position(luminaSize);
            buffer.limit(buffer.capacity());
            ByteBuffer chroma = buffer.slice();
            buffer.position(0);
            buffer.limit(buffer.capacity());

            cpuBufferVideoFrameBuilder
                .setWidth(width)
                .setHeight(height)
                .setRotation(VideoRotation.fromId(rotation))
                .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                .setExternalDataInfo(extentData)
                .setPlaneData(0, lumina)
                .setPlaneStride(0, stride)
                .setPlaneData(1, chroma)
                .setPlaneStride(1, stride)
                .setReleaseCallback(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i(TAG,"release buffer");
                    }
                });
            videoFrame = cpuBufferVideoFrameBuilder.build();
        }  else if (format == PixelFormat.TEXTURE_OES) {
            // Inserts a fence into the GL context that is current on this thread and hands it over
            // with the frame, so the consumer can wait for GPU work issued before this point; the
            // TEXTURE_2D path sends no fence.
            long sync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            videoFrame = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_OES)
                    .setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setGLSync(sync)
                    .build();
        } else if (format == PixelFormat.TEXTURE_2D) {
            videoFrame = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_2D)
                .setEGLContext(eglContext14)
                .setTextureID(textureId)
                .setTextureMatrix(transform)
                .setExternalDataInfo(extentData)
                .setWidth(width)
                .setHeight(height)
                .setRotation(VideoRotation.fromId(rotation))
                .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                .build();
        } else {
            throw new IllegalArgumentException("not support pixel format");
        }
        return videoFrame;
    }

    public RTCEncodedVideoFrame getRtcVideoEncodedFrame() {
        long microTime = TimeUnit.NANOSECONDS.toMicros(timestamp);
        // Stays null for any format other than AVC or HEVC and is passed on unchanged.
        VideoCodecType videoCodecType = null;
        switch (format) {
            case PixelFormat.AVC:
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_H264;
                break;
            case PixelFormat.HEVC:
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1;
                break;
        }
        // The same microsecond value is used for both timestamp arguments; frameType is mapped
        // through VideoPictureType.fromId.
        return new RTCEncodedVideoFrame(buffer, microTime, microTime, width, height, videoCodecType, VideoPictureType.fromId(frameType),
                VideoRotation.fromId(rotation));
    }
}
