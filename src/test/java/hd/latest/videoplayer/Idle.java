package hd.latest.videoplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while background work (loaders, filters, the player) catches up. */
final class Idle {

    static void until(BooleanSupplier done) {
        // The loop runs up to 1500 steps of at least 10 ms each, about 15 s before timing out.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            sleep(10);
        }
        // Checked once more after the loop, so a timeout fails with its message.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the given real milliseconds pass, running the main looper in 10 ms steps. */
    static void sleep(long millis) {
        // The time is rounded up to whole 10 ms steps. sleep(5) runs one step and sleep(2900) runs
        // 290 steps.
        for (long i = 0; i < millis; i += 10) {
            // idleFor advances the looper's clock and runs due tasks. Thread.sleep gives real
            // threads real time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
