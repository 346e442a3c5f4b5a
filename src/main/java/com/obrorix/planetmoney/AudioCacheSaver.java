package com.obrorix.planetmoney;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's private files,
 * as a foreground service, and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.obrorix.planetmoney.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Foreground first, so the write can finish with the app in the background; stopForeground
		// removes the notification afterwards.
		startForeground(this);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// No map registered under the name means nothing to write, answered as ERROR.
		final AudioCacheMap map = AudioCacheService.findMap(filename);
		final Intent result = new Intent(map != null && write(this, filename, map)
				? "com.obrorix.planetmoney.AudioCacheSaver.broadcast.SAVED"
				: "com.obrorix.planetmoney.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		stopForeground(true);
	}

	static boolean write(Context context, String filename, AudioCacheMap map) {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			map.write(out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The quiet notification of the cache's file work, on the channel that AudioCacheService made. */
	static void startForeground(Service service) {
		// The "audio_cache" channel must already exist on Android 8 and later before this
		// notification is posted.
		final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setOnlyAlertOnce(true)
				.build();
		// The saver and the updater both use this id, so their work shares one notification.
		service.startForeground(R.id.audio_download_notification, notification);
	}
}
