/*
 * Holds a podcast's episodes as AudioItems together with its feed's access settings, and builds
 * them in two ways. PlaylistFile saves and restores a playlist in the app's private files in a
 * fixed binary layout. Expander turns resource arrays of tracks into items, fetching each feed
 * track over HTTP and parsing its RSS items. Both keep a volatile state that another thread can
 * set to CANCELLED, and each checks it between items. currentIndex and playbackState are volatile,
 * so a thread reading them sees the latest write.
 */
package com.obrorix.planetmoney;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes, with the access settings of its feed and the playback state that the
 * audio service keeps on it.
 */
public class Playlist {
	public String id;
	public String name;
	public String baseUrl;
	public String userName;
	public String password;
	public String authorization;
	/** The episode screen that shows this playlist, whole and as the part that its name holds. */
	public String className;
	public String classNameFragment;
	public volatile AudioService.State playbackState = AudioService.State.Stopped;
	/**
	 * -1 means no current episode; any index outside 0..size-1 makes getCurrentItem return null.
	 */
	volatile int currentIndex = -1;
	/**
	 * The list given to the constructor is used as it is, not copied, so a change through either
	 * reference shows in both.
	 */
	private final List<AudioItem> items;

	/**
	 * The episode screen's class name is built from the id: for Podcast33064 it is
	 * com.obrorix.planetmoney.Podcast33064_Episode, and the fragment is the id itself.
	 */
	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		this.classNameFragment = id;
		this.className = Playlist.class.getPackage().getName() + "." + id + "_Episode";
	}

	/**
	 * Takes the saved id, name and item list straight from the file; the file's timestamp and
	 * state stay with it, and the feed settings start null.
	 */
	public Playlist(PlaylistFile file, Context context) {
		this(file.id, file.name, file.items);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getSize() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Playlists match by id alone; one with a null id matches none, not even itself.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * A playlist as it is saved in the app's private files, with the time it was written.
	 */
	public static class PlaylistFile {
		public enum State { NEW, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Written first and checked first on read; a file with any other number fails with an
		 * IOException.
		 */
		private static final int VERSION = 1;

		public volatile State state = State.NEW;
		public long timestamp;
		String id;
		String name;
		List<AudioItem> items = new ArrayList<>();

		public PlaylistFile() {
		}

		/**
		 * Copies the item list, so later changes to the playlist's list don't alter what gets
		 * written; the AudioItems themselves are shared. Stamps the current time.
		 */
		public PlaylistFile(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			items = new ArrayList<>(playlist.items);
			timestamp = System.currentTimeMillis();
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** A missing file is a FileNotFoundException; a cancel stops the read between episodes. */
		public void read(Context context, String filename) throws IOException {
			// RUNNING while reading; it ends as DONE, as FAILED after any IOException (which is
			// rethrown), or as CANCELLED with the items read so far.
			state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				// The layout, in the order write uses: version int, timestamp long, id and name as
				// modified UTF-8, item count, then each AudioItem's own record.
				if (in.readInt() != VERSION) {
					throw new IOException("Unknown playlist file version");
				}
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				items = new ArrayList<>();
				// A count of zero or less reads no items. The cancel check comes before each item,
				// so a cancel lands between records.
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						return;
					}
					items.add(AudioItem.read(in));
				}
				state = State.DONE;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/**
		 * Must mirror read field for field, or saved files are misread. id and name must not be
		 * null, as writeUTF cannot write null. state is left unchanged.
		 */
		public void write(DataOutputStream out) throws IOException {
			out.writeInt(VERSION);
			out.writeLong(timestamp);
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeInt(items.size());
			for (AudioItem item : items) {
				item.write(out);
			}
		}
	}

	/**
	 * Makes a playlist from the resource arrays of its tracks: a feed track becomes the feed's
	 * episodes, any other track one item; a relative address is taken from baseUrl.
	 */
	public static class Expander {
		public enum State { NEW, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.NEW;
		public String baseUrl;
		public String userName;
		public String password;
		public String authorization;
		private final String id;
		private final String name;
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;
		/**
		 * Volatile so that cancel, called on another thread, sees the connection readFeed has open
		 * and can disconnect it.
		 */
		private volatile HttpURLConnection connection;

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Disconnecting makes a blocked feed read fail with an IOException; expand then sees
		 * CANCELLED, returns null and does not mark the state FAILED.
		 */
		public void cancel() {
			state = State.CANCELLED;
			final HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** The new playlist, or null when a feed fails or the expansion is cancelled. */
		public Playlist expand() {
			if (isCancelled()) {
				return null;
			}
			state = State.RUNNING;
			final List<AudioItem> items = new ArrayList<>();
			try {
				// titles, descriptions and trackTypes are read at the same index as files, so each
				// must be at least as long. The loop also stops as soon as a cancel is seen.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					// A relative entry is resolved against baseUrl by java.net.URL rules, so a
					// bare file name replaces baseUrl's last path segment; an absolute one is
					// kept. A malformed address throws MalformedURLException, an IOException, and
					// fails the whole expansion.
					final String address = baseUrl != null ? new URL(new URL(baseUrl), files[i]).toString() : files[i];
					if (AudioItem.TYPE_FEED.equals(trackTypes[i])) {
						items.addAll(readFeed(address));
					} else {
						final AudioItem item = new AudioItem();
						item.fileUri = address;
						item.title = titles[i];
						item.description = descriptions[i];
						item.trackType = trackTypes[i];
						items.add(item);
					}
				}
			} catch (IOException | XmlPullParserException e) {
				if (!isCancelled()) {
					e.printStackTrace();
					state = State.FAILED;
				}
				return null;
			}
			// A cancel that arrives after the last track still yields null.
			if (isCancelled()) {
				return null;
			}
			state = State.DONE;
			final Playlist playlist = new Playlist(id, name, items);
			playlist.baseUrl = baseUrl;
			playlist.userName = userName;
			playlist.password = password;
			playlist.authorization = authorization;
			return playlist;
		}

		private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
			// An explicit Authorization header wins; otherwise a user name gives HTTP Basic
			// credentials, a null password counting as empty, so user a becomes the pair a: before
			// Base64.
			String credentials = authorization;
			if (credentials == null && userName != null) {
				final String pair = userName + ":" + (password != null ? password : "");
				credentials = "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
			}
			// 30 s to connect and 60 s between reads.
			connection = HttpUtils.openConnection(address, "application/rss+xml, application/xml, text/xml", credentials, 30000, 60000);
			if (connection == null) {
				throw new IOException("Not an HTTP address: " + address);
			}
			try (InputStream in = connection.getInputStream()) {
				final XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration or the stream.
				parser.setInput(in, null);
				return parseFeed(parser);
			} finally {
				// The disconnect and the cleared field happen on failure too, so a later cancel
				// finds no stale connection.
				connection.disconnect();
				connection = null;
			}
		}

		/** The items of an RSS document; anything else is not a feed. */
		private static List<AudioItem> parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			// nextTag skips the XML declaration and whitespace; a root other than rss throws
			// XmlPullParserException, which expand handles like an IOException.
			if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
				throw new XmlPullParserException("Not an RSS feed: " + parser.getName());
			}
			final List<AudioItem> items = new ArrayList<>();
			AudioItem item = null;
			// A flat scan of every event: elements outside an item, such as the channel's own
			// title, are passed over because item is null; elements inside one go to
			// readItemElement, and the closing item tag stores it.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
					items.add(item);
					item = null;
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("item".equals(parser.getName())) {
					item = new AudioItem();
				} else if (item != null) {
					readItemElement(parser, item);
				}
			}
			return items;
		}

		private static void readItemElement(XmlPullParser parser, AudioItem item) throws IOException, XmlPullParserException {
			// The itunes elements by their local name, whether or not the parser splits off the prefix.
			final String name = parser.getName();
			// Everything after the first colon, so itunes:duration becomes duration while a plain
			// title stays title. Fields are assigned on each match, so of title and itunes:title
			// in one item the later one wins.
			switch (name.substring(name.indexOf(':') + 1)) {
				case "enclosure":
					// Only the url attribute is read; the enclosure's end tag stays unread, and
					// the scan passes over it.
					item.fileUri = parser.getAttributeValue(null, "url");
					break;
				case "title":
					item.title = parser.nextText().trim();
					break;
				case "description":
					item.description = parser.nextText().trim();
					break;
				case "pubDate":
					item.pubDate = parser.nextText().trim();
					break;
				case "author":
					item.author = parser.nextText().trim();
					break;
				case "duration":
					item.durationSeconds = parseDuration(parser.nextText().trim());
					break;
				default:
					break;
			}
		}

		/** Seconds from "s", "m:ss" or "h:mm:ss"; 0 when unreadable. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				// Each part shifts the total by 60: 1:02:03 gives (1*60+2)*60+3 = 3723, and 45:30
				// gives 2730. An empty text, a decimal such as 12.5 or any non-numeric part gives
				// 0.
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part);
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}
}
