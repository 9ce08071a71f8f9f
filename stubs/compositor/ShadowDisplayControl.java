// Stand-in for the platform's display compositor (see README), which Robolectric lacks: a
// Robolectric shadow of DisplayControl that hands out virtual display tokens, and of
// SurfaceControl.Transaction that sets a display's surface on apply(). Once a display has a
// surface, it composes the screen into it by drawing into the Surface, so that frames reach the
// surface's consumer the way the platform delivers them: at the screen's frame rate, or once per
// surface for a still screen (frame rate 0).
package compositor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.view.Surface;
import android.view.SurfaceControl;

import com.android.server.display.DisplayControl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = DisplayControl.class, isInAndroidSdk = false)
public class ShadowDisplayControl {
    private static final Map<IBinder, VirtualDisplay> displays = new ConcurrentHashMap<>();
    private static volatile int screenFrameRate = 60;

    /** Frames per second that the screen shows; 0 for a still screen. */
    public static void setScreenFrameRate(int fps) {
        screenFrameRate = fps;
        for (VirtualDisplay display : displays.values()) {
            display.wake();
        }
    }

    /**
     * The secure flag is ignored here, while the platform uses it to create a display that may
     * show secure layers.
     */
    @Implementation
    protected static IBinder createVirtualDisplay(String name, boolean secure) {
        IBinder token = new Binder(name);
        displays.put(token, new VirtualDisplay(name));
        return token;
    }

    @Implementation
    protected static void destroyVirtualDisplay(IBinder token) {
        VirtualDisplay display = displays.remove(token);
        if (display != null) {
            display.setSurface(null);
        }
    }

    @Implements(value = SurfaceControl.Transaction.class, isInAndroidSdk = false)
    public static class ShadowTransaction {
        @RealObject
        private SurfaceControl.Transaction realTransaction;
        private final Map<IBinder, Surface> surfaces = new HashMap<>();

        @Implementation
        protected SurfaceControl.Transaction setDisplaySurface(IBinder token, Surface surface) {
            surfaces.put(token, surface);
            return realTransaction;
        }

        /**
         * Only the display surfaces set through setDisplaySurface take effect on apply here,
         * whereas the platform applies every change the transaction holds.
         */
        @Implementation
        protected void apply() {
            surfaces.forEach((token, surface) -> {
                VirtualDisplay display = displays.get(token);
                if (display != null) {
                    display.setSurface(surface);
                }
            });
            surfaces.clear();
        }
    }

    /** Composes on its own thread while it has a surface. */
    private static class VirtualDisplay implements Runnable {
        private final String name;
        private Surface surface;
        private boolean composed;
        private Thread thread;

        VirtualDisplay(String name) {
            this.name = name;
        }

        synchronized void setSurface(Surface surface) {
            this.surface = surface;
            composed = false;
            if (surface != null && thread == null) {
                thread = new Thread(this, "compositor-" + name);
                thread.setDaemon(true);
                thread.start();
            }
            notifyAll();
        }

        synchronized void wake() {
            notifyAll();
        }

        @Override
        public void run() {
            while (true) {
                Surface target;
                synchronized (this) {
                    while (surface != null && composed && screenFrameRate == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (surface == null) {
                        thread = null;
                        return;
                    }
                    target = surface;
                    composed = true;
                }
                try {
                    // Displays that share a surface (an old one still drawing while its successor
                    // starts) take turns: a surface takes one producer's canvas at a time.
                    synchronized (target) {
                        Canvas canvas = target.lockCanvas(null);
                        // Every frame is a plain dark gray fill, where the platform composes the
                        // screen's actual layers into the surface.
                        canvas.drawColor(Color.DKGRAY);
                        target.unlockCanvasAndPost(canvas);
                    }
                } catch (RuntimeException e) {
                    // The consumer released the surface: compose nothing more into it.
                    synchronized (this) {
                        if (surface == target) {
                            surface = null;
                        }
                    }
                }
                try {
                    Thread.sleep(1000 / Math.max(screenFrameRate, 1));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
