package com.obrorix.planetmoney;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval while running; the owner posts task once and clears running to
 * stop it.
 */
final class BlinkTimer {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	final Runnable task;

	BlinkTimer(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Checked after the action, so clearing running lets a queued run act once more,
				// then posts nothing further.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
