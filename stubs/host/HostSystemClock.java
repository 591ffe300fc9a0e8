package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in host's clock: SystemClock.sleep really sleeps the calling thread, as on a device; the
 * main looper's clock moves as the host runs it (Host.waitFor).
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {

    /**
     * As on a device, an interrupt does not cut the sleep short; it stays pending.
     */
    @Implementation
    protected static void sleep(long millis) {
        long end = System.nanoTime() + millis * 1000000L;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1000000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
