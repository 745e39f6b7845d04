package com.mivorio.dev137436.app343892;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread. The owner starts it by posting task and
 * setting running, and stops it by removing task and clearing running.
 */
final class RepeatingTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    final long intervalMillis = 500;
    boolean running;

    RepeatingTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
