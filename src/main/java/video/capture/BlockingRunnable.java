/*
 * Runs work on a Handler's thread synchronously. The task is wrapped so that a latch counts down
 * even when the task throws, and the caller waits on that latch.
 */
package video.capture;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a runnable on a handler's thread and waits for it.
 */
public class BlockingRunnable {
    private final Runnable task;

    public BlockingRunnable(Runnable task) {
        this.task = task;
    }

    /**
     * Posts the runnable and blocks until it has run, or until timeoutMs has passed; 0 waits
     * without a limit. Returns whether it ran.
     */
    public boolean postAndWait(Handler handler, long timeoutMs) {
        CountDownLatch done = new CountDownLatch(1);
        // countDown sits in finally, so a throwing task still releases the waiter; the exception
        // itself surfaces on the handler's thread.
        handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (timeoutMs == 0) {
                done.await();
                return true;
            }
            // On timeout it returns false, and the task may still run later. Called on the
            // handler's own thread, the posted task cannot run before this returns: with 0 it
            // never returns, and with a timeout it ends false.
            return done.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports that the task did not run.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
