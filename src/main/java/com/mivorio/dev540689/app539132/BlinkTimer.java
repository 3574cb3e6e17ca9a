package com.mivorio.dev540689.app539132;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop; the screens toggle
 * the time display with it to show that playback is paused.
 */
public class BlinkTimer {

    /** Time between two runs of the task. */
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Runs the task every INTERVAL_MS from one interval on; a running timer goes on as it was. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /** No further runs of the task until the next start. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
