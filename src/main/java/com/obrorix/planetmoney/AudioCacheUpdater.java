package com.obrorix.planetmoney;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that it belongs to when that file is not the one
 * in use: SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH. It answers with SAVED or ERROR,
 * carrying the request's extras, so that an autoplay request still plays.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startForeground(this);
		final String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.obrorix.planetmoney.extra.KEY");
		final String path = intent.getStringExtra("com.obrorix.planetmoney.extra.PATH");
		boolean saved = false;
		try {
			// A map still registered for the file holds its latest state; else the file is read.
			AudioCacheMap map = AudioCacheService.findMap(filename);
			if (map == null) {
				try {
					// A missing file starts a fresh map; any other read failure ends in ERROR
					// without writing.
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// The new name goes first because setFileName deletes an older downloaded file and
			// clears downloaded, which the next line sets again.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			saved = AudioCacheSaver.write(this, filename, map);
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		final Intent result = new Intent(saved
				? "com.obrorix.planetmoney.AudioCacheUpdater.broadcast.SAVED"
				: "com.obrorix.planetmoney.AudioCacheUpdater.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra goes back, so the receiver has the key, the path and any autoplay
		// extras.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		stopForeground(true);
	}
}
