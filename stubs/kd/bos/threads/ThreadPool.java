/*
 * Stand-in for the platform's kd.bos.threads.ThreadPool.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable command) {
        executor.execute(command);
    }
}
