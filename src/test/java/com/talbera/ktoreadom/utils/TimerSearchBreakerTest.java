/*
 * Checks TimerSearchBreaker's three entry points against the main looper's clock. run waits for a
 * quiet period and fires only the last value. runNow fires at once and drops any pending run.
 * runBefore fires on the first call and ignores further calls until progressComplete. Each test
 * records the callback's values in the fired list.
 */
package com.talbera.ktoreadom.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Debounce and single flight, as the searches, the id loaders and the dialog pages use them. */
@RunWith(RobolectricTestRunner.class)
public class TimerSearchBreakerTest {

    /**
     * JUnit builds a new test instance for each method, so the list and the breaker start fresh in
     * every test.
     */
    private final List<String> fired = new ArrayList<>();
    private final TimerSearchBreaker tsb = new TimerSearchBreaker(new TimerSearchBreaker.ISearchTask() {
        @Override
        public void searchUpdate(String s) {
            // always on the main thread: the tasks touch views
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            fired.add(s);
        }
    });

    @Test
    public void keystrokesFireOnceWithTheLastValue() {
        tsb.run("к");
        tsb.run("кн");
        // Each run restarts the wait: 200 ms after the first keystroke and 100 ms after the last,
        // nothing has fired yet.
        idle(100);
        tsb.run("кни");
        idle(100);
        assertEquals(0, fired.size());
        // Another second of quiet fires exactly once, with the latest text only.
        idle(1000);
        assertEquals(List.of("кни"), fired);
    }

    @Test
    public void runNowCancelsThePendingCall() {
        tsb.run("1,2,");
        // runNow fires without waiting; the later idle shows the "1,2," call was cancelled.
        tsb.runNow("3,");
        idle(1000);
        assertEquals(List.of("3,"), fired);
    }

    @Test
    public void runBeforeIsDroppedUntilTheCallCompletes() throws Exception {
        tsb.runBefore("page 1");
        tsb.runBefore("page 2");
        // The first call fired at once; the second was ignored while the first was still in
        // progress.
        assertEquals(List.of("page 1"), fired);
        // progressComplete and the next request come from another thread, as a network callback
        // would; the callback must still run on the main looper, so idle(0) comes before the
        // check.
        Thread worker = new Thread(() -> {
            tsb.progressComplete();
            tsb.runBefore("page 3");
        });
        worker.start();
        worker.join();
        idle(0);
        assertEquals(List.of("page 1", "page 3"), fired);
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
