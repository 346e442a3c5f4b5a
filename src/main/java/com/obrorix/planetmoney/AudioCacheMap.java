package com.obrorix.planetmoney;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: per episode address, its file in the download directory,
 * whether it is downloaded, its progress and its status. The saver and loader services write and
 * read it on their own threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean succeeded);
	}

	private static final int FILE_VERSION = 1;

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Concurrent, since the loader, saver and updater services reach maps on their own threads
	 * while screens read them.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	volatile DeleteListener deleteListener;
	volatile StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * Never returns null: a missing or null key gives a fresh empty item, and changes to that item
	 * are not kept.
	 */
	public CacheItem getItem(String key) {
		final CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Creates and stores the item on first use; only setters add items, getters never do.
	 */
	private CacheItem obtainItem(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		// An empty or null key is ignored; the listener hears only real changes, not a repeated
		// status.
		if (key == null || key.length() <= 0) {
			return;
		}
		final CacheItem item = obtainItem(key);
		if (item.status != status) {
			item.status = status;
			final StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	public int getProgress(String key) {
		return getItem(key).progress;
	}

	public void setProgress(String key, int progress) {
		if (key != null && key.length() > 0) {
			obtainItem(key).progress = progress;
		}
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public void setDownloaded(String key, boolean downloaded) {
		if (key != null && key.length() > 0) {
			obtainItem(key).downloaded = downloaded;
		}
	}

	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	/** The path of the episode's file, or "" when it has none. */
	public String getFilePath(String key) {
		final String fileName = getItem(key).fileName;
		// An item with no file name gives "" rather than the directory's own path.
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
	}

	public String getDirectory() {
		// The public podcasts directory; every item's file name is relative to it.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	/** A new name in the download directory for the episode's file, ending like its address. */
	public String createFileName(String key) {
		// Base-36 time keeps names apart; for example 1,000,000 ms gives "lfls", followed by "-"
		// and the name URLUtil guesses from the address.
		return Long.toString(System.currentTimeMillis(), 36) + "-" + URLUtil.guessFileName(key, null, null);
	}

	/** Gives the episode a new file; a downloaded file that it replaces is deleted. */
	public void setFileName(String key, String fileName) {
		final CacheItem item = obtainItem(key);
		// Deletes before the name changes, since getFilePath reads the old name; passing the same
		// name keeps the file.
		if (item.downloaded && !item.fileName.equals(fileName)) {
			deleteFile(key, getFilePath(key));
			item.downloaded = false;
		}
		item.fileName = fileName;
	}

	/**
	 * Takes in the other map's items, which are the newer ones, except that a downloaded copy here
	 * is not dropped for an item that has none; a downloaded copy that loses is deleted.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String key = entry.getKey();
			final CacheItem theirs = entry.getValue();
			final CacheItem mine = items.get(key);
			// A downloaded copy here outlives their undownloaded item; when both are downloaded
			// under different names, ours is deleted and theirs kept.
			if (mine != null && mine.downloaded) {
				if (!theirs.downloaded) {
					continue;
				}
				if (!mine.fileName.equals(theirs.fileName)) {
					deleteFile(key, getFilePath(key));
				}
			}
			// A copy, so that later changes in the other map do not reach this one.
			items.put(key, theirs.copy());
		}
	}

	private void deleteFile(final String key, final String path) {
		// Nothing is deleted for an item with no file or a file already gone, and then no listener
		// hears of it.
		if (path.length() <= 0 || !new File(path).exists()) {
			return;
		}
		new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public void onResult(boolean deleted) {
				final DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleteResult(key, path, deleted);
				}
			}
		}).execute(path);
	}

	public void write(DataOutputStream out) throws IOException {
		// A copy, so that items added meanwhile do not change the count that is written.
		final Map<String, CacheItem> snapshot = new HashMap<>(items);
		// Layout: version, count, then per item key, file name, downloaded, progress and status
		// name; read expects exactly this order.
		out.writeInt(FILE_VERSION);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
			final CacheItem item = entry.getValue();
			// writeUTF allows at most 65535 encoded bytes per text and throws beyond that.
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
			out.writeUTF(item.status.name());
		}
	}

	public void read(DataInputStream in) throws IOException {
		// Items read before a failure stay in this map; the loader and updater drop the map on an
		// exception.
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown audio cache file version");
		}
		for (int count = in.readInt(); count > 0; count--) {
			final String key = in.readUTF();
			final CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			item.status = CacheItem.Status.valueOf(in.readUTF());
			items.put(key, item);
		}
	}
}
