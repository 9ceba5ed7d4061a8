/*
 * Stand-in for the phone's running clock. Under Robolectric, time for Handler messages (the main
 * looper's and the HandlerThreads') moves only when the main looper is idled, so this idles it in
 * step with real time while the app's threads work. Call it on the main (test) thread.
 */
package app.quatator.bridge.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Clock {

    private Clock() {}

    /** Lets time run until done holds or ms pass; returns done's last answer. */
    public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        long passed = 0;
        while (!done.getAsBoolean()) {
            if (passed >= ms) return false;
            Thread.sleep(50);
            long now = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
        }
        return true;
    }

    public static void run(long ms) throws InterruptedException {
        runUntil(() -> false, ms);
    }
}
