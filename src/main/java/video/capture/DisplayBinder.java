/*
 * Static wrappers over virtual displays. Create and destroy go straight to DisplayControl, while
 * surface, projection and layer-stack changes queue on one shared SurfaceControl.Transaction and
 * take effect together on closeTransaction. Calls must run openTransaction, then the setters, then
 * closeTransaction; a setter outside that window finds the field null.
 */
package video.capture;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;
import android.view.SurfaceControl;

import com.android.server.display.DisplayControl;

/**
 * Virtual displays of the platform's compositor, configured in one transaction at a time.
 */
public class DisplayBinder {
    /**
     * Shared by all callers, so only one transaction is open at a time; a second openTransaction
     * replaces an unapplied one.
     */
    private static SurfaceControl.Transaction transaction;

    public static IBinder createDisplay(String name, boolean secure) {
        return DisplayControl.createVirtualDisplay(name, secure);
    }

    public static void destroyDisplay(IBinder display) {
        DisplayControl.destroyVirtualDisplay(display);
    }

    public static void openTransaction() {
        transaction = new SurfaceControl.Transaction();
    }

    public static void setDisplaySurface(IBinder display, Surface surface) {
        transaction.setDisplaySurface(display, surface);
    }

    public static void setDisplayProjection(IBinder display, int rotation, Rect viewport, Rect crop) {
        transaction.setDisplayProjection(display, rotation, viewport, crop);
    }

    public static void setDisplayLayerStack(IBinder display, int layerStack) {
        transaction.setDisplayLayerStack(display, layerStack);
    }

    /** Applies what was set since openTransaction. */
    public static void closeTransaction() {
        // After apply the field is cleared, so the next setter needs a new openTransaction.
        transaction.apply();
        transaction = null;
    }
}
