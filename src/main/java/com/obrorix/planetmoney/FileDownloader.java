/*
 * Runs queued file downloads one at a time on a background worker and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the target
 * file, holds a Wi-Fi lock and streams the HTTP response through HttpUtils. While that runs,
 * ProgressReporter sends progress broadcasts. Cancel requests are handled in onStartCommand on the
 * main thread before they are queued: it sets the volatile cancelled flags that the worker and the
 * reporter read, and onDestroy sets the same flags.
 */
package com.obrorix.planetmoney;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	private static final String INTENT_ACTION_CANCEL = "com.obrorix.planetmoney.FileDownloader.action.CANCEL";
	private static final String INTENT_ACTION_BROADCAST_DOWNLOADING = "com.obrorix.planetmoney.FileDownloader.broadcast.DOWNLOADING";
	private static final String INTENT_ACTION_BROADCAST_DOWNLOADED = "com.obrorix.planetmoney.FileDownloader.broadcast.DOWNLOADED";
	private static final String INTENT_ACTION_BROADCAST_CANCELLED = "com.obrorix.planetmoney.FileDownloader.broadcast.CANCELLED";
	private static final String INTENT_ACTION_BROADCAST_ERROR = "com.obrorix.planetmoney.FileDownloader.broadcast.ERROR";
	private static final String INTENT_ACTION_BROADCAST_PROGRESS = "com.obrorix.planetmoney.FileDownloader.broadcast.PROGRESS";
	private static final String INTENT_EXTRA_FROM_URI = "com.obrorix.planetmoney.extra.FROM_URI";
	private static final String INTENT_EXTRA_TO_PATH = "com.obrorix.planetmoney.extra.TO_PATH";
	private static final String INTENT_EXTRA_TIMESTAMP = "com.obrorix.planetmoney.extra.TIMESTAMP";
	private static final String INTENT_EXTRA_ACCEPT_HEADER = "com.obrorix.planetmoney.extra.ACCEPT_HEADER";
	private static final String INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obrorix.planetmoney.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String INTENT_EXTRA_OVERWRITE = "com.obrorix.planetmoney.extra.OVERWRITE";
	private static final String INTENT_EXTRA_ERROR_MESSAGE = "com.obrorix.planetmoney.extra.ERROR_MESSAGE";
	private static final String INTENT_EXTRA_PROGRESS_BYTES = "com.obrorix.planetmoney.extra.PROGRESS_BYTES";
	private static final String INTENT_EXTRA_TOTAL_BYTES = "com.obrorix.planetmoney.extra.TOTAL_BYTES";
	// Minimum number of bytes between progress broadcasts.
	private static final int MIN_CHUNK_SIZE = 2097152;

	/**
	 * Set in onCreate, which runs before onStartCommand and the worker, so every send below finds
	 * it ready.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread and read by the worker after downloadFile returns; volatile makes
	 * the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Timestamp extra of the request being handled, or 0 when absent; onStartCommand compares a
	 * cancel's timestamp with it.
	 */
	private volatile long requestTimestamp;
	/**
	 * Replaced for each download and kept in a field so that a cancel can reach the reporter of
	 * the running transfer.
	 */
	ProgressReporter progressReporter;
	/**
	 * URI of the request being handled; a cancel must name this URI to stop it.
	 */
	private volatile String fromUri;

	/**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

	/**
	 * Returns the destination file, or null when spec or toPath is null or an IOException occurs
	 * (after an error broadcast). A directory toPath gets a name guessed from the URL, so a URL
	 * whose path ends in ep1.mp3 yields ep1.mp3 inside it. The IllegalArgumentException is not
	 * caught here and leaves onHandleIntent.
	 */
	private File downloadFile(String spec, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
							  boolean overwrite, final Intent requestIntent) {
		if (spec == null || toPath == null) {
			return null;
		}

		File result = new File(toPath);
		if (result.isDirectory()) {
			String filename = URLUtil.guessFileName(spec, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			result = new File(result, filename);
		}

		// With overwrite off, an existing file counts as done: no request and no downloading
		// broadcast, yet the caller still sends a downloaded broadcast.
		if (!overwrite && result.exists()) {
			// Consider the file downloaded.
			return result;

		}

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaApp-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the one release in finally frees the lock no matter
				// how often it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged, and the download goes on without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			try {
				String toFilename = result.getAbsolutePath();
				Intent intent = new Intent();
				// Announces the resolved absolute path before any connection is opened.
				intent.setAction(INTENT_ACTION_BROADCAST_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					intent.putExtras(requestIntent.getExtras());
				}
				intent.putExtra(INTENT_EXTRA_FROM_URI, spec);
				intent.putExtra(INTENT_EXTRA_TO_PATH, toFilename);
				broadcastManager.sendBroadcast(intent);
				// The reporter gets its own copy of the request intent and is stored in the field
				// so that a cancel can flag it mid-transfer.
				progressReporter = new ProgressReporter(spec, new Intent(requestIntent));
				ProgressReporter reporter = progressReporter;
				if (spec == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					// The content type is checked before any bytes are written.
					// FileNotFoundException is an IOException, so the handler below turns it into
					// an error broadcast and a null result.
					if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtils.downloadToFile(connection, result, reporter);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				sendErrorBroadcast(spec, ex.getMessage(), requestIntent);
				return null;
			}
			return result;
		} finally {
			// Runs on every exit, including the early returns and the uncaught
			// IllegalArgumentException, so the lock is not left held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
		// The message may be null when the exception carried none.
		intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A download still in progress sees these flags: the reporter returns true from its next
		// progress call, and onHandleIntent sends a cancelled broadcast once downloadFile returns.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand and is no download.
		if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Stored in fields because onStartCommand matches cancels against them from the main
		// thread.
		fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
		requestTimestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(INTENT_EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Missing means overwrite, so an existing file is replaced unless the caller passes false.
		boolean overwrite = intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, true);
		// Both values are required; without them only an error broadcast goes out.
		if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled download is reported as cancelled even when a
		// file came back.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}
		if (downloadedFile != null) {
			String fromUri = this.fromUri;
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(INTENT_ACTION_BROADCAST_DOWNLOADED);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				// Kept from the original code path; intent was already used above, so this branch
				// always runs.
				downloadedIntent.putExtras(intent.getExtras());
			}
			downloadedIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
			downloadedIntent.putExtra(INTENT_EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(INTENT_ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
				boolean uriPassed = false;
				// A cancel matches only if it is not older than the running request. A cancel
				// stamped 100 against a request stamped 150 fails, while 0 on either side leaves
				// only the URI check.
				if (timestamp != 0 && requestTimestamp != 0) {
					uriPassed = (timestamp >= requestTimestamp);
				} else {
					uriPassed = true;
				}
				// A cancel without a URI stops whatever is running; an empty URI never matches.
				if (fromUri == null || (uriPassed && fromUri.length() > 0 && fromUri.equals(this.fromUri))) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					// Reports at once with the running URI, and onHandleIntent sends its own
					// cancelled broadcast after downloadFile returns.
					sendCancelledBroadcast(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents go to the queue too and reach onHandleIntent later, which skips them.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Sends progress broadcasts for one transfer and tells HttpUtils through its return value
	 * whether to stop.
	 */
	private final class ProgressReporter implements HttpUtils.ProgressCallback {
		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, at least 2 MiB. A total of 100,000,000 gives 5,000,000,
			// and 10,000,000 gives 2,097,152. A total too large for an int saturates at
			// Integer.MAX_VALUE when cast.
			return Math.max((int)(totalBytes * 0.05), MIN_CHUNK_SIZE);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long bytesDownloaded) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(INTENT_ACTION_BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					intent.putExtras(requestIntent.getExtras());
				}
				intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
				intent.putExtra(INTENT_EXTRA_PROGRESS_BYTES, bytesDownloaded);
				intent.putExtra(INTENT_EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}

}
