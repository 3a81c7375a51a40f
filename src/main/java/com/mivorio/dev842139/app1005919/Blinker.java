/*
 * Calls a caller's runnable on the main looper every 500 ms. start posts a self-rescheduling tick
 * once; stop clears the flag and removes pending ticks, so start can be called again.
 */
package com.mivorio.dev842139.app1005919;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread between start and stop.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposting itself after each run keeps the cycle going until stop removes it.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
