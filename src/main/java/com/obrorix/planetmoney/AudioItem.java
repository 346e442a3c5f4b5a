/*
 * Holds one playlist episode and moves it in two forms: a data stream for files and a Parcel for
 * intents. Both forms write the seven text fields in the same order, followed by the duration, and
 * each reader must keep that order. Every type check treats an item with no address as
 * unavailable.
 */
package com.obrorix.planetmoney;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One episode of a playlist. Its track type says how it is played: a feed's episodes and plain
 * audio files are cached, a stream is only streamed, and a file on the device is played as it is.
 */
public class AudioItem implements Parcelable {
	public static final String TYPE_FEED = "rss";
	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_STREAM = "stream";
	public static final String TYPE_LOCAL = "local";

	public String fileUri;
	public String title;
	public String description;
	public String pubDate;
	public String author;
	public String artist;
	public int durationSeconds;
	/**
	 * Because this defaults to audio, an item whose type was never set counts as cacheable once it
	 * has an address.
	 */
	public String trackType = TYPE_AUDIO;

	public AudioItem() {
	}

	public boolean isSameItem(AudioItem other) {
		// Two items that both lack an address never count as the same.
		return other != null && fileUri != null && fileUri.equals(other.fileUri);
	}

	public boolean isUnavailable() {
		return fileUri == null || fileUri.length() <= 0;
	}

	public boolean isCacheable() {
		return !isUnavailable() && TYPE_AUDIO.equals(trackType);
	}

	public boolean isStreamOnly() {
		return !isUnavailable() && TYPE_STREAM.equals(trackType);
	}

	public boolean hasLocalCopy() {
		return !isUnavailable() && TYPE_LOCAL.equals(trackType);
	}

	/**
	 * read expects exactly this order, so data written before any reordering would land in the
	 * wrong fields.
	 */
	void write(DataOutputStream out) throws IOException {
		for (String text : new String[] { fileUri, title, description, pubDate, author, artist, trackType }) {
			writeString(out, text);
		}
		out.writeInt(durationSeconds);
	}

	static AudioItem read(DataInputStream in) throws IOException {
		final AudioItem item = new AudioItem();
		item.fileUri = readString(in);
		item.title = readString(in);
		item.description = readString(in);
		item.pubDate = readString(in);
		item.author = readString(in);
		item.artist = readString(in);
		item.trackType = readString(in);
		item.durationSeconds = in.readInt();
		return item;
	}

	/** Texts of any length, null kept apart from empty. */
	private static void writeString(DataOutputStream out, String text) throws IOException {
		// A length of -1 marks null, so readString gives null back rather than an empty text. An
		// empty string writes length 0 and no bytes.
		if (text == null) {
			out.writeInt(-1);
		} else {
			final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		final int length = in.readInt();
		if (length < 0) {
			return null;
		}
		final byte[] bytes = new byte[length];
		// readFully waits for all the bytes and throws EOFException if the stream ends first, so a
		// cut-off record fails rather than giving a short text.
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileUri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(pubDate);
		dest.writeString(author);
		dest.writeString(artist);
		dest.writeString(trackType);
		dest.writeInt(durationSeconds);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			final AudioItem item = new AudioItem();
			item.fileUri = source.readString();
			item.title = source.readString();
			item.description = source.readString();
			item.pubDate = source.readString();
			item.author = source.readString();
			item.artist = source.readString();
			// A null type written to the Parcel comes back as null, not as the audio default.
			item.trackType = source.readString();
			item.durationSeconds = source.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
