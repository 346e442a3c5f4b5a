/*
 * Tests of Podcast33064_PlaylistManager as a started service. It expands a feed from FeedServer
 * into a playlist, saves it to the app's private file and loads it back. expand installs an empty
 * current playlist whose baseUrl names a feed path and then starts the expand intent. load starts
 * a load of the playlist file, with or without the max age extra. Results are read from the status
 * the manager stores, its static current playlist and local broadcasts under the action prefix.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = Podcast33064.PLAYLIST_FILENAME;
	private static final String PREFIX = Podcast33064_PlaylistManager.getActionPrefix();

	@Rule
	public final TestSupport app = new TestSupport();
	private final Application context = (Application) app.context;

	private void expand(String feedPath) {
		// The expansion starts from an empty playlist; only baseUrl decides which feed is fetched.
		final Playlist playlist = new Playlist("Podcast33064", "Podcast", new ArrayList<AudioItem>());
		playlist.baseUrl = app.server.baseUrl() + feedPath;
		Podcast33064_PlaylistManager.setCurrentPlaylist(playlist);
		context.startService(Podcast33064.createExpandIntent(context));
	}

	private void load(boolean anyAge) {
		final Intent intent = Podcast33064_PlaylistManager.createLoadIntent(context, FILE);
		if (!anyAge) {
			// Without this extra, the two-day-old file in the second test reads as STALE; with it,
			// the same file loads as FRESH, so anyAge keeps the extra.
			intent.removeExtra(Podcast33064_PlaylistManager.EXTRA_MAX_AGE_MILLISECS);
		}
		context.startService(intent);
	}

	/** The status is written before the request's work is done: the manager is also waited for to stop. */
	private void awaitStatus(PlaylistStatus status) {
		TestSupport.await(() -> Podcast33064_PlaylistManager.readStatus(context) == status
				&& AndroidHost.service(Podcast33064_PlaylistManager.class) == null);
		assertFalse(Podcast33064_PlaylistManager.isLoadingOrExpanding(context));
	}

	@Test
	public void expandsTheFeedSavesItAndLoadsItBackFresh() {
		final List<Intent> expanded = app.record(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		expand("");
		awaitStatus(PlaylistStatus.SAVED);
		assertEquals(1, expanded.size());
		// Clearing the in-memory playlist makes the next load read the saved file instead of
		// reusing the expansion result.
		Podcast33064_PlaylistManager.setCurrentPlaylist(null);

		load(false);
		awaitStatus(PlaylistStatus.FRESH);
		final Playlist playlist = Podcast33064_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, playlist.getSize());
		assertEquals("Episode two: Interest rates", playlist.getItem(1).title);
		// Each item keeps the feed's audio address on the server and its duration in seconds.
		assertEquals(app.server.baseUrl() + "audio/episode1-600.wav", playlist.getItem(0).fileUri);
		assertEquals(600, playlist.getItem(0).durationSeconds);
		// The third entry has neither description nor date, and both read back as null.
		assertNull(playlist.getItem(2).description);
		assertNull(playlist.getItem(2).pubDate);
	}

	@Test
	public void aMissingFileIsNotFoundAndAnOldOneIsStaleUnlessAnyAgeIsAsked() throws Exception {
		final List<Intent> notLoaded = app.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		load(false);
		awaitStatus(PlaylistStatus.NOT_FOUND);
		TestSupport.await(() -> notLoaded.size() == 1);
		// The status extra carries the enum constant's name as a string.
		assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(Podcast33064_PlaylistManager.EXTRA_STATUS));

		final Playlist.PlaylistFile file = new Playlist.PlaylistFile(new Playlist("Podcast33064", "Podcast", new ArrayList<AudioItem>()));
		// Moving the timestamp back two days (2 × 86,400,000 ms) makes a load without the max age
		// extra report STALE.
		file.timestamp -= 2 * 86400000L;
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE))) {
			file.write(out);
		}
		load(false);
		awaitStatus(PlaylistStatus.STALE);
		// A stale file is not installed as the current playlist.
		assertNull(Podcast33064_PlaylistManager.getCurrentPlaylist());
		load(true);
		awaitStatus(PlaylistStatus.FRESH);
		assertEquals("Podcast33064", Podcast33064_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void expandingFailsOnAnHttpErrorAndOnAPageThatIsNoFeed() {
		final List<Intent> errors = app.record(PREFIX + "broadcast.ERROR");
		expand("missing/");
		awaitStatus(PlaylistStatus.ERROR_EXPANDING);
		// An HTTP error gives ERROR_EXPANDING and one ERROR broadcast; the html/ page is fetched
		// but is no feed, which gives a second broadcast.
		TestSupport.await(() -> errors.size() == 1);
		expand("html/");
		TestSupport.await(() -> errors.size() == 2);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast33064_PlaylistManager.readStatus(context));
		// Neither failure writes a playlist file.
		assertFalse(context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void aCancelStopsTheExpansion() {
		expand("slow/");
		TestSupport.await(() -> Podcast33064_PlaylistManager.isExpanding(context));
		assertTrue(Podcast33064_PlaylistManager.isLoadingOrExpanding(context));
		// The slow feed host answers after a second: the request is under way by now.
		AndroidHost.run(300);
		// The cancel is a bare action intent with no extras.
		context.startService(new Intent(PREFIX + "action.CANCEL", null, context, Podcast33064_PlaylistManager.class));
		awaitStatus(PlaylistStatus.CANCELLED_EXPANDING);
		assertFalse(context.getFileStreamPath(FILE).exists());
	}
}
