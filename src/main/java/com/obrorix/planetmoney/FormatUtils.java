package com.obrorix.planetmoney;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts and values for the episode screen: play times, durations, byte sizes and progress.
 */
final class FormatUtils {
	private FormatUtils() {
	}

	/** A time in milliseconds as m:ss, or h:mm:ss from an hour on. */
	static String formatTime(long millis) {
		// Negative times show as 0:00 and parts of a second are dropped; for example, 3,725,400 ms
		// is 3725 s, shown as 1:02:05.
		final long seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	static String formatDuration(int seconds) {
		// The long multiply keeps large second counts from overflowing int.
		return formatTime(seconds * 1000L);
	}

	/** Fills a format with two arguments, the bytes done and the total, as sizes. */
	static String formatProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	static String formatSize(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** Byte counts in KiB, so that a progress bar's int holds any file's size. */
	static int toProgressValue(long bytes) {
		// For example, 5,000,000 bytes gives 4882. Pass both the value and the maximum through
		// here so that the bar's ratio holds.
		return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
	}
}
