/*
 * Each execute call starts its own thread to delete the file, then posts the outcome to the main
 * looper, so the callback always runs on the main thread.
 */
package com.obrorix.planetmoney;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on it.
 */
final class FileDeleter {
	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	void execute(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// False when nothing was deleted, such as for a missing file; File.delete reports
				// this by its result, not by an exception.
				final boolean deleted = new File(path).delete();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(deleted);
					}
				});
			}
		}, "FileDeleter").start();
	}
}
