/*
 * Checks that ExecutorConfig's shared executor runs no more than fifty tasks at once: fifty tasks
 * hold on one latch, and a fifty-first stays undone until that latch opens.
 */
package com.pelrirel.fusionmobile.executor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExecutorConfigTest {
    @Test
    public void theSharedPoolRunsFiftyTasksAndQueuesTheNext() throws Exception {
        CountDownLatch running = new CountDownLatch(50);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 50; i++) {
            ExecutorConfig.getExecutor().submit(() -> {
                running.countDown();
                // Returning the await result makes the lambda a Callable, so it may throw
                // InterruptedException.
                return release.await(10, TimeUnit.SECONDS);
            });
        }
        assertTrue(running.await(10, TimeUnit.SECONDS));
        Future<?> next = ExecutorConfig.getExecutor().submit(() -> { });
        // The pause gives a free thread time to run the empty task; that it is still undone shows
        // none was free.
        Thread.sleep(200);
        assertFalse(next.isDone());
        release.countDown();
        next.get(10, TimeUnit.SECONDS);
    }
}
