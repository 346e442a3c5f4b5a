package com.obrorix.planetmoney;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP requests for the feed and the audio downloads.
 */
final class HttpUtils {
	/**
	 * Called on the thread that runs downloadToFile: setTotalBytes once first, then onProgress.
	 */
	interface ProgressCallback {
		/** Bytes between two progress reports. */
		int getChunkSize();

		void setTotalBytes(long totalBytes);

		/** Returns true to stop the transfer. */
		boolean onProgress(long bytesDownloaded);
	}

	private HttpUtils() {
	}

	/**
	 * Opens a request with the Accept header, the Authorization header when one is given, and the
	 * timeouts in milliseconds; null for an address that is not HTTP.
	 */
	static HttpURLConnection openConnection(String spec, String accept, String authorization, int connectTimeout,
											int readTimeout) throws IOException {
		final URLConnection connection = new URL(spec).openConnection();
		// Addresses such as file: or jar: give other connection types, so callers must handle
		// null.
		if (!(connection instanceof HttpURLConnection)) {
			return null;
		}
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		return (HttpURLConnection) connection;
	}

	/** True when the reply's content type, parameters aside, is one of the given types. */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		final String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters are dropped, so "text/html; charset=utf-8" compares as text/html. A reply
		// with no content type is never refused.
		final String mimeType = contentType.split(";")[0].trim();
		for (String type : types) {
			if (type.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the reply to the file in chunks, reporting progress after each; an HTTP error is an
	 * IOException, and a transfer that is stopped or fails leaves no file.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
		try {
			final InputStream input = connection.getInputStream();
			// An unknown length (-1) is reported as 0.
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			final int chunkSize = callback.getChunkSize();
			boolean complete = false;
			try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				long done = 0;
				// Reads end on buffer boundaries, so reports land at or past the mark. For
				// example, with a chunk of 10,000 and full 8192-byte reads, the first report is at
				// 16,384 and the next is at 26,384 or later.
				long nextReport = chunkSize;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					if (done >= nextReport) {
						nextReport = done + chunkSize;
						if (callback.onProgress(done)) {
							// complete stays false, so the finally removes the partial file.
							return;
						}
					}
				}
				// The last report always fires, even right after a chunk report; a stop here still
				// discards the finished file.
				complete = !callback.onProgress(done);
			} finally {
				// Also runs on a failed read or write. The resources are closed before this block
				// runs, so the file is no longer open when deleted.
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			// Runs even when getInputStream throws for an HTTP error.
			connection.disconnect();
		}
	}
}
