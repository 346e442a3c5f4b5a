/*
 * Runs one request at a time on the IntentService's worker thread. It reads the named cache file
 * into a fresh map and registers that map with AudioCacheService. It then broadcasts the outcome
 * locally, carrying the file name and the merge flag so that the requester can tell which request
 * the answer belongs to.
 */
package com.obrorix.planetmoney;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's private files into a new map, registers it under the
 * file's name and answers with LOADED, FILE_NOT_FOUND or ERROR, each carrying FILENAME and
 * MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.obrorix.planetmoney.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.obrorix.planetmoney.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action = "com.obrorix.planetmoney.AudioCacheLoader.broadcast.LOADED";
		try {
			// A map is registered only when the whole file was read; after any failure nothing is
			// registered.
			final AudioCacheMap map = read(this, filename);
			AudioCacheService.registerMap(filename, map);
		} catch (FileNotFoundException e) {
			action = "com.obrorix.planetmoney.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			action = "com.obrorix.planetmoney.AudioCacheLoader.broadcast.ERROR";
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		// The flag is echoed back as it was asked, and is false when the request carried none.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			map.read(in);
		}
		return map;
	}
}
