package host;

import android.os.Looper;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in host's clock and process: runs the main looper while the app's threads work, and turns
 * the process's end (System.exit) into a ProcessExit thrown to the caller.
 */
public class Host {

    public static class ProcessExit extends SecurityException {
        public final int status;

        public ProcessExit(int status) {
            super("process exit " + status);
            this.status = status;
        }
    }

    /**
     * From here on System.exit called by the app throws ProcessExit instead of ending the JVM.
     */
    @SuppressWarnings("removal")
    public static void trapExit() {
        if (System.getSecurityManager() != null) return;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.dorvadex.")) throw new ProcessExit(status);
                }
            }
        });
    }

    /**
     * Runs the main looper, with its clock following real time, until the condition holds or
     * timeoutMillis pass; returns the condition's last value.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return condition.getAsBoolean();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Runs the main looper for the given time of its clock.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
