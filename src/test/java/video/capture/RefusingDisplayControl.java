/*
 * Robolectric shadow that makes every DisplayControl.createVirtualDisplay call throw
 * SecurityException, so a test naming it in @Config drives capture init down its failure path.
 */
package video.capture;

import android.os.IBinder;

import com.android.server.display.DisplayControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A compositor that refuses virtual displays, as the platform does for a caller without the
 * permission.
 */
@Implements(value = DisplayControl.class, isInAndroidSdk = false)
public class RefusingDisplayControl {
    @Implementation
    protected static IBinder createVirtualDisplay(String name, boolean secure) {
        throw new SecurityException("virtual displays are refused");
    }
}
