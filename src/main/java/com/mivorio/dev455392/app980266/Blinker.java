/*
 * Runs the caller's tick every 500 ms on the main thread through a repeater that reposts itself
 * after each tick until stop removes it.
 */
package com.mivorio.dev455392.app980266;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second until stopped
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing any pending repeater first keeps a second start from running two ticking
        // chains.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
