package com.veldevel.ocp.common.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stopping thread pools.
 */
public class ExecutorUtils {

    private ExecutorUtils() {
    }

    /**
     * Stops taking tasks, waits up to the given seconds for running ones, then interrupts what is
     * left.
     */
    public static void shutdown(ExecutorService executor, long timeoutSeconds) {
        // New tasks are refused first, so the wait below can end.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: the pool is stopped at once and the interrupt flag is set
            // again for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
