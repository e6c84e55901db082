/* Stand-in for the trading platform's clock (registry "Clock"): the current time and delayed tasks on their own daemon thread. */
package com.db.tradingplus.common.services.clock;

import java.util.Date;

public class Clock {

    public Date now() {
        return new Date();
    }

    /**
     * A not yet started thread that waits delayMillis, runs the task, and then, if repeating,
     * runs it again every periodMillis until interrupted.
     */
    public Thread create(final long delayMillis, final long periodMillis, final boolean repeating, final Runnable task) {
        Thread thread = new Thread("Clock task") {
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                    task.run();
                    while (repeating && !isInterrupted()) {
                        Thread.sleep(periodMillis);
                        task.run();
                    }
                } catch (InterruptedException e) {
                    // cancelled
                }
            }
        };
        thread.setDaemon(true);
        return thread;
    }
}
