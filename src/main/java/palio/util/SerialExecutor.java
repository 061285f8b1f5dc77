package palio.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import palio.Instance;
import palio.Logger;

/**
 * Runs the tasks given to it one after another, in order, on one background thread of the
 * instance (started on demand, ended after a minute without work). A failing task is logged.
 */
public class SerialExecutor implements Executor {

    private final ThreadPoolExecutor executor;

    public SerialExecutor(final String threadName, final Instance instance) {
        // One core and one maximum thread with an unbounded queue: tasks are never rejected and
        // run one at a time, in submission order.
        executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), task -> {
            // The factory's runnable is the pool worker that runs the queued tasks. A failing task
            // ends that worker, the failure is logged here, and the pool starts a new thread for
            // the rest.
            Thread thread = new Thread(() -> {
                try {
                    task.run();
                } catch (Throwable ex) {
                    Logger.error(instance, threadName + " failed", ex);
                }
            }, "evvoTix - " + threadName);
            // Daemon, so it does not keep the JVM alive; queued tasks are dropped at exit.
            thread.setDaemon(true);
            return thread;
        });
        // Lets the single thread end after 60 s without work.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(final Runnable task) {
        executor.execute(task);
    }

    /** The number of tasks waiting. */
    public int getSize() {
        // Counts queued tasks only, not the one running.
        return executor.getQueue().size();
    }
}
