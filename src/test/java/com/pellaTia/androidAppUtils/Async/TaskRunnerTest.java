/*
 * Checks TaskRunner's threading under Robolectric with two tasks, one returning a result and one
 * throwing, each logging which callback ran and on which thread. The test waits on a shared latch
 * until both call() bodies have run. It then asserts that only the loading and call entries exist
 * while the main looper is untouched. Finally it idles the main looper until the result and the
 * error arrive there.
 */
package com.pellaTia.androidAppUtils.Async;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TaskRunner runs call() off the main thread and hands result or error to the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    /**
     * A worker thread without a looper gets null from myLooper, so it counts as "worker".
     */
    private static String thread() {
        return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
    }

    /**
     * Every callback appends to the given log, and call() counts down the shared latch; fails
     * chooses between throwing "guasto" and returning "dato".
     */
    private static CustomCallable<String> task(final List<String> log, final CountDownLatch called, final boolean fails) {
        return new CustomCallable<String>() {
            @Override
            public void setUiForLoading() {
                log.add("loading " + thread());
            }

            @Override
            public String call() throws Exception {
                log.add("call " + thread());
                called.countDown();
                if (fails) {
                    throw new Exception("guasto");
                }
                return "dato";
            }

            @Override
            public void setDataAfterLoading(String result) {
                log.add(result + " " + thread());
            }

            @Override
            public void onError(Exception exception) {
                log.add(exception.getMessage() + " " + thread());
            }
        };
    }

    @Test
    public void resultAndErrorReachTheMainThread() throws Exception {
        // Copy-on-write lists, because worker threads and the main thread append to them.
        List<String> ok = new CopyOnWriteArrayList<>();
        List<String> ko = new CopyOnWriteArrayList<>();
        // Count 2: one countDown from each task's call().
        CountDownLatch called = new CountDownLatch(2);
        new TaskRunner().executeAsync(task(ok, called, false));
        new TaskRunner().executeAsync(task(ko, called, true));
        assertTrue(called.await(5, TimeUnit.SECONDS));
        // Gives the workers time to post their hand-over, so the next asserts would catch one
        // delivered too early.
        Thread.sleep(200);
        // nothing is handed over until the main thread runs its queue
        assertEquals(List.of("loading main", "call worker"), ok);
        assertEquals(List.of("loading main", "call worker"), ko);
        // Up to 100 rounds of idling; it stops once both logs hold their 3 entries each, 6 in all.
        for (int i = 0; i < 100 && ok.size() + ko.size() < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("loading main", "call worker", "dato main"), ok);
        assertEquals(List.of("loading main", "call worker", "guasto main"), ko);
    }
}
