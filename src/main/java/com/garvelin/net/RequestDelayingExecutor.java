/*
 * Runs request tasks on a fixed pool of five threads with an unbounded queue, optionally adding an
 * artificial random network delay before each task. When networkDelay is positive, execute wraps
 * the command in a DelayedRunnable that sleeps on the pool thread before running it.
 */
package com.garvelin.net;

import com.garvelin.utils.Logger;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestDelayingExecutor extends ThreadPoolExecutor {

    public static final int THREADS = 5;
    public static final long KEEP_ALIVE_SECONDS = 60L;

    /**
     * Mean delay in seconds; zero or less disables delaying.
     */
    private int networkDelay = 0;

    public RequestDelayingExecutor() {
        super(THREADS, THREADS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public void setNetworkDelay(int networkDelay) {
        this.networkDelay = networkDelay;
    }

    @Override
    public void execute(Runnable command) {
        super.execute(networkDelay > 0 ? new DelayedRunnable(command) : command);
    }

    class DelayedRunnable implements Runnable {

        private Runnable delayed;

        DelayedRunnable(Runnable delayed) {
            this.delayed = delayed;
        }

        @Override
        public void run() {
            // Re-checked at run time, so a task queued while delaying was on still runs without
            // sleeping if the delay is set back to zero first.
            if (networkDelay > 0) {
                // Now use a gaussian distribution around average
                Random rnd = new Random();
                // Normal distribution with mean networkDelay and standard deviation networkDelay/3
                // seconds, converted to milliseconds. For networkDelay 3 and a Gaussian draw of
                // 0.5, the delay is (0.5*3/3 + 3)*1000 = 3500 ms.
                long delayms = Math.round((rnd.nextGaussian() * networkDelay/3 + networkDelay) * 1000);
                // Draws more than three standard deviations below the mean come out negative and
                // are clamped to no delay.
                if (delayms < 0) {
                    delayms = 0;
                }
                if (delayms > 0) {
                    try {
                        if (Logger.DETAILED_FRAMEWORK) {
                            Logger.i(this, "Delaying request by " + delayms + "ms: ");
                        }
                        Thread.sleep(delayms);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
            delayed.run();
        }

        public String toString() {
            return "Delayed: " + super.toString();
        }

    }
}
