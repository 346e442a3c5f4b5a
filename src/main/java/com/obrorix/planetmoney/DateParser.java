package com.obrorix.planetmoney;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the RFC 822 dates of a podcast feed, with or without the day name and seconds.
 */
final class DateParser {
	/**
	 * Tried in order and the first that parses wins; Z reads numeric offsets such as +0000, zzz
	 * reads zone names such as GMT.
	 */
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm:ss zzz",
			"EEE, d MMM yyyy HH:mm Z",
			"d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm:ss zzz",
	};

	private DateParser() {
	}

	/** Returns null for text that is none of the feed's date forms. */
	static Date parse(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			try {
				// A new format for each try, because SimpleDateFormat is not thread-safe. Strict
				// parsing rejects a day 32 instead of rolling it over.
				final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setLenient(false);
				return format.parse(text.trim());
			} catch (ParseException ignored) {
				// Try the next form.
			}
		}
		return null;
	}
}
