/*
 * Gives the screen size in pixels as a new Point each call; the example uses it to size both the
 * encoder stream and the capture.
 */
package video.stream.engine.config;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenSize {
    /** The device's screen size in pixels, from its display metrics. */
    public static Point getOversize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
