/* Stand-in of the host runtime: runs handle(job) on up to the maximum number of threads; destroy drops the jobs not yet started. */
package com.idoox.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadPool {

    private final ThreadPoolExecutor executor;

    protected ThreadPool(String name, int minThreads, int maxThreads, boolean daemon) {
        executor = new ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), job -> {
                    Thread thread = new Thread(job, name);
                    thread.setDaemon(daemon);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(minThreads == 0);
    }

    protected abstract void handle(Object object);

    public void job(Object object) {
        executor.execute(() -> handle(object));
    }

    public void destroy() {
        executor.shutdownNow();
    }
}
