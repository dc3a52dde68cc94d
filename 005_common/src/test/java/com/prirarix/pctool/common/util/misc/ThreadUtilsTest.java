package com.prirarix.pctool.common.util.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pages update their controls in the callbacks, so those must arrive on the JavaFX thread.
 */
class ThreadUtilsTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test of this run started it
        }
    }

    @Test
    void resultReachesCallbackOnFxThread() throws Exception {
        CompletableFuture<String> seen = new CompletableFuture<>();
        ThreadUtils.runWithCallBack(() -> "rows",
                result -> seen.complete(Platform.isFxApplicationThread() + ":" + result));
        assertEquals("true:rows", seen.get(5, TimeUnit.SECONDS));
    }

    @Test
    void failureGoesToExceptionCallback() throws Exception {
        CompletableFuture<Throwable> seen = new CompletableFuture<>();
        ThreadUtils.runWithCallBack(() -> {
            throw new IllegalStateException("offline");
        }, result -> seen.complete(null), seen::complete);
        assertEquals("offline", seen.get(5, TimeUnit.SECONDS).getMessage());
    }

    @Test
    void taskCallbackFollowsFailedTask() throws Exception {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                throw new IllegalStateException("report failed");
            }
        };
        CompletableFuture<Boolean> closed = new CompletableFuture<>();
        // the progress dialog is closed in this callback, whatever the task's outcome
        ThreadUtils.runWithCallBack(task, result -> closed.complete(Platform.isFxApplicationThread()));
        assertTrue(closed.get(5, TimeUnit.SECONDS));
    }

    @Test
    void scheduledRunsAfterDelay() throws Exception {
        long start = System.nanoTime();
        CompletableFuture<Long> ran = new CompletableFuture<>();
        ThreadUtils.schedule(() -> ran.complete(System.nanoTime()), 200, TimeUnit.MILLISECONDS);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(ran.get(5, TimeUnit.SECONDS) - start) >= 200);
    }
}
