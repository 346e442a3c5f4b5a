package com.obrorix.planetmoney;

import android.content.Context;

/**
 * What the audio cache keeps of one episode: its file in the download directory, whether that
 * file is complete, the play position and the status.
 */
public class CacheItem {
	public enum Status {
		/**
		 * A label of 0 means the status shows no text, as for NONE, READY and STOPPED.
		 */
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(0),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(0),
		STREAMING(R.string.status_streaming);

		private final int labelRes;

		Status(int labelRes) {
			this.labelRes = labelRes;
		}

		/** The text that the episode screen shows; empty for the statuses that show none. */
		public String getLabel(Context context) {
			return labelRes == 0 ? "" : context.getString(labelRes);
		}
	}

	/**
	 * An empty name means no file, and getFilePath then gives ""; these defaults are what getItem
	 * returns for an unknown key.
	 */
	String fileName = "";
	boolean downloaded;
	int progress;
	Status status = Status.NONE;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies all four fields; a new field belongs here and in AudioCacheMap's write and read.
	 */
	CacheItem copy() {
		final CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.downloaded = downloaded;
		item.progress = progress;
		item.status = status;
		return item;
	}
}
