package com.melrotor.songs.lasthits;

import android.os.Handler;

/**
 * Runs an action every interval while running: posting runnable once starts the chain, and
 * removing it with running cleared ends it.
 */
final class Blinker {
    final Handler handler = new Handler();
    final int interval = 500;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
