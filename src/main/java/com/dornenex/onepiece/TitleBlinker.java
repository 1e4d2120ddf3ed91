package com.dornenex.onepiece;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every blinkInterval milliseconds while running, e.g. to flash a view while
 * playback is paused. The owner posts blinkRunnable and sets running to start it, and removes
 * it and clears running to stop it.
 */
public class TitleBlinker {

	public boolean running;

	public final Handler handler = new Handler(Looper.getMainLooper());

	public final long blinkInterval = 500;

	public final Runnable blinkRunnable;

	public TitleBlinker(final Runnable action) {

		blinkRunnable = new Runnable() {

			@Override
			public void run() {

				action.run();

				if (running) {

					handler.postDelayed(this, blinkInterval);
				}
			}
		};
	}
}
