/*
 * One process-wide cached thread pool: a task gets an idle thread or a new one, so tasks run
 * concurrently and not in order of submission.
 */
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A shared pool of background threads. */
public class ThreadPool {
    private static final ThreadPool sSelf = new ThreadPool();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadPool self() {
        return sSelf;
    }

    public void addThreadTask(Runnable task) {
        mExecutor.execute(task);
    }
}
