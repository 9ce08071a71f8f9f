/*
 * An immutable description of how a capture projects the screen, read through getters. The
 * viewport is a Rect, while capture and crop are Regions that convert to Rects on demand; toString
 * prints all four parts.
 */
package video.stream.engine.config;

import android.graphics.Rect;

/**
 * The display projection of a capture: the viewport it renders into, the region of the screen it
 * captures (whose size is the frame size), the region it crops, and a Surface.ROTATION_* value.
 */
public class VideoConfig {
    private final Rect viewport;
    private final Region captureRegion;
    private final Region cropRegion;
    private final int rotation;

    public VideoConfig(Rect viewport, Region captureRegion, Region cropRegion, int rotation) {
        this.viewport = viewport;
        this.captureRegion = captureRegion;
        this.cropRegion = cropRegion;
        this.rotation = rotation;
    }

    public Rect getViewport() {
        // Returns a copy each call, so changes to the returned rect never reach this config.
        return new Rect(viewport);
    }

    public Region getCaptureRegion() {
        return captureRegion;
    }

    public Region getCropRegion() {
        return cropRegion;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "VideoConfig{viewport=" + viewport + ", capture=" + captureRegion.toRect() + ", crop="
                + cropRegion.toRect() + ", rotation=" + rotation + '}';
    }

    /** A region of the screen, as edges. */
    public static class Region {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        /**
         * Edges follow Rect's convention, with right and bottom one past the last pixel, so
         * Region(0, 0, 1080, 2400) is 1080 x 2400.
         */
        public Region(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Builds a new Rect each call, so callers may change it freely.
         */
        public Rect toRect() {
            return new Rect(left, top, right, bottom);
        }
    }
}
