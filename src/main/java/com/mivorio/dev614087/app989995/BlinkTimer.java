/*
 * Runs a task every INTERVAL_MS on the main thread. start posts tick, which runs the task and then
 * posts itself again, and stop removes it. Because both remove the pending tick first, only one
 * chain runs at a time.
 */
package com.mivorio.dev614087.app989995;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread at a steady beat, for a blinking view, until stopped. */
final class BlinkTimer {
    /** Time between two ticks. */
    static final long INTERVAL_MS = 500;

    /**
     * The main looper lets the task touch views, whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted only after the task returns, so a task that throws ends the
            // chain.
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts ticking after one interval; a timer already running starts over. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /** Stops ticking; the task is not run again until start(). */
    void stop() {
        handler.removeCallbacks(tick);
    }
}
