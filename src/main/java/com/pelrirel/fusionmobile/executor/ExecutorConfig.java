/*
 * Provides one shared fixed pool of 50 threads, created at class load and returned to every
 * caller.
 */
package com.pelrirel.fusionmobile.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorConfig {
    private static ExecutorService executorService = Executors.newFixedThreadPool(50);

    public static ExecutorService getExecutor() {
        return executorService;
    }
}
