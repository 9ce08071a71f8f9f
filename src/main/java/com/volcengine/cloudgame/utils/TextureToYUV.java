/*
 * Holds the GL objects for one conversion size. a(displayHandle, width, height, format) builds a
 * pass-through external-texture program and an RGBA texture attached to a framebuffer, and returns
 * the YUV stride. a(textureId, out) renders a frame into that framebuffer, reads it into a direct
 * RGBA buffer and converts it pixel by pixel; a() deletes the GL objects. The width, height,
 * stride and format fixed by setup decide the layout of every later frame, so a new size means
 * running setup again.
 */
package com.volcengine.cloudgame.utils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.volcengine.cloudgame.cgengine.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Converts an external OES texture to YUV: the texture is drawn into an RGBA framebuffer, read
 * back and converted with BT.601 (limited range) into NV12 or I420. All calls need the GL context
 * current.
 */
public class TextureToYUV {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = aTexCoord;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";
    /** A full-screen strip: x, y, u, v for each corner. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    /** Format 1 is NV12; any other is I420. */
    public static final int FORMAT_NV12 = 1;

    private int width;
    private int height;
    private int stride;
    private int format;
    private int program;
    private int framebuffer;
    private int rgbaTexture;
    /**
     * Holds width * height * 4 bytes: readPixels packs RGBA rows tightly, because each row is a
     * multiple of the default pack alignment of 4.
     */
    private ByteBuffer rgba;
    /**
     * Direct and in native order because glVertexAttribPointer reads it from native memory; four
     * 4-byte floats per vertex give the 16-byte stride used when drawing.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    /**
     * Prepares the conversion of width x height frames on the given EGL display, and returns the
     * row stride of the YUV output: the width rounded up to 16.
     */
    public int a(long displayHandle, int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        // Rounds up to a multiple of 16: 1080 becomes 1088, while 720 stays 720.
        this.stride = (width + 15) & ~15;
        // Sized for the unpadded width; the stride padding exists only in the YUV output.
        rgba = ByteBuffer.allocateDirect(width * height * 4);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        rgbaTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbaTexture);
        // Null data only reserves width x height RGBA storage for the draw to fill.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                rgbaTexture, 0);
        // Unbinds so that other GL code targets the default framebuffer until a frame is
        // converted.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The display handle is only logged; nothing else here uses it.
        Logger.i("TextureToYUV", "display " + displayHandle + " " + width + "x" + height + " stride " + stride);
        return stride;
    }

    /**
     * Returns the shader id so setup can attach it to the program.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Draws the OES texture into the framebuffer, reads it back and writes YUV into out from
     * position 0: stride * height luma, then NV12's interleaved UV rows or I420's U and V planes
     * with half the stride.
     */
    public void a(int textureId, ByteBuffer out) {
        // Binding first makes both the draw and readPixels target the RGBA texture. The viewport
        // must match width x height, or part of the texture stays undrawn.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Position 0 points at x, y and position 2 at u, v of the first vertex; stride 16 steps
        // four floats per vertex.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // The OES texture goes on unit 0, and the sampler uniform is set to 0 to match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        // Four vertices as a strip form two triangles that cover the whole framebuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // clear resets the position to 0, so readPixels fills the buffer from the start.
        rgba.clear();
        // glReadPixels returns only once the draw is done, so rgba holds this frame when convert
        // runs.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        convert(out);
    }

    /**
     * Writes with absolute puts, so out's position is unchanged; out must hold at least stride *
     * height * 3 / 2 bytes. Columns from width up to stride are never written.
     */
    private void convert(ByteBuffer out) {
        int lumaSize = stride * height;
        // NV12 interleaves U and V, so a chroma row is as wide as a luma row; I420's separate
        // planes use half of it.
        int chromaStride = format == FORMAT_NV12 ? stride : stride / 2;
        for (int y = 0; y < height; y++) {
            // GL reads rows bottom up.
            int row = (height - 1 - y) * width * 4;
            for (int x = 0; x < width; x++) {
                int p = row + x * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                // Limited-range luma: white (255, 255, 255) gives ((220 * 255 + 128) >> 8) + 16 =
                // 219 + 16 = 235, and black gives 16.
                out.put(y * stride + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // Chroma comes from the top-left pixel of each 2x2 block, without averaging. For
                // any gray pixel the U and V sums are 0, so both come out as 128.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    // Offset of chroma row y / 2 after the luma plane; for stride 1088 and y = 4
                    // it is lumaSize + 2 * chromaStride.
                    int chroma = lumaSize + (y / 2) * chromaStride;
                    if (format == FORMAT_NV12) {
                        // U sits at the even x and V at x + 1, so each UV pair lies under the two
                        // luma columns it covers.
                        out.put(chroma + x, u);
                        out.put(chroma + x + 1, v);
                    } else {
                        out.put(chroma + x / 2, u);
                        // The V plane starts lumaSize / 4 after the U plane, which is the U
                        // plane's size for an even height: (stride / 2) * (height / 2).
                        out.put(chroma + lumaSize / 4 + x / 2, v);
                    }
                }
            }
        }
    }

    /** Frees the GL objects. */
    public void a() {
        // After this, a(textureId, out) has no framebuffer or program to use until setup runs
        // again.
        GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[] {rgbaTexture}, 0);
        GLES20.glDeleteProgram(program);
    }
}
