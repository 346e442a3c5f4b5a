/*
 * Tests of playback from the episode screen through AudioService, which is found with
 * AndroidHost.service. play clicks the play button and waits until the service exists and reports
 * playing. AndroidHost.run then advances time, so the screen's status, buttons, seek bar and time
 * text can catch up with the service. contextMenu builds the play button's context menu directly
 * and picks an entry by title, in place of a long press. The cases cover pause, resume and stop,
 * rewind and seek, a scheduled player error, playing a downloaded copy, and going back to the
 * playing track.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Rule
	public final TestSupport app = new TestSupport();

	private static String status(Podcast33064_Episode episode) {
		return TestSupport.text(episode, R.id.status_text);
	}

	private static AudioService player() {
		return AndroidHost.service(AudioService.class);
	}

	private static Podcast33064_Episode play(Podcast33064_Episode episode) {
		episode.findViewById(R.id.play).performClick();
		// The service only appears after the click, so it can be null at first; each poll checks
		// it before asking isPlaying.
		TestSupport.await(() -> player() != null && player().isPlaying());
		return episode;
	}

	/** The context menu entry with this title, as the play button's long press offers it. */
	static void contextMenu(Podcast33064_Episode episode, String title) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by their shown title; when none matches, the AssertionError
			// names the missing title.
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				episode.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("No " + title + " in the context menu");
	}

	@Test
	public void playsPausesResumesAndStops() {
		final Podcast33064_Episode episode = play(app.openEpisode(1));
		assertTrue(player().isStreaming());
		AndroidHost.run(2000);
		assertEquals("Streaming", status(episode));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		final int playedTo = ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress();
		// After 2000 ms the seek bar has reached at least 1500 ms, which leaves room for start-up
		// delay.
		assertTrue(playedTo >= 1500);

		episode.findViewById(R.id.pause).performClick();
		AndroidHost.run(1500);
		assertEquals("Paused", status(episode));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		final int pausedAt = player().getPosition();

		play(episode);
		AndroidHost.run(1000);
		// Resuming carries on from the paused position: 1000 ms later the player is at least 900
		// ms further along.
		assertTrue(player().getPosition() >= pausedAt + 900);

		shadowOf(episode).clickMenuItem(R.id.stop);
		AndroidHost.run(200);
		assertEquals(AudioService.State.Stopped, player().getState());
		assertEquals("", status(episode));
		// Stopping sets the seek bar back to 0 and clears the status.
		assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void rewindsAndSeeks() {
		final Podcast33064_Episode episode = play(app.openEpisode(1));
		AndroidHost.run(3000);
		shadowOf(episode).clickMenuItem(R.id.rewind);
		AndroidHost.run(200);
		// After 3 s of play, rewind lands under 1 s.
		assertTrue(player().getPosition() < 1000);

		final SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// setProgressInternal with fromUser true makes the change look like a drag, so the seek
		// bar's listener seeks the player; setProgress would pass fromUser false.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar, "setProgressInternal",
				ReflectionHelpers.ClassParameter.from(int.class, 60000),
				ReflectionHelpers.ClassParameter.from(boolean.class, true),
				ReflectionHelpers.ClassParameter.from(boolean.class, false));
		AndroidHost.run(200);
		assertTrue(player().getPosition() >= 60000);
		// The current time follows the seek: 60000 ms reads 1:00.
		assertEquals("1:00", TestSupport.text(episode, R.id.time_current));
	}

	@Test
	public void aPlayerErrorShowsAsError() {
		// The MediaInfo gives a 120000 ms duration and a 100 ms preparation delay, and the error
		// is scheduled 500 ms into playback.
		final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(120000, 100);
		info.scheduleErrorAtOffset(500, 1, 0);
		// It is registered for the exact address the episode streams, before play starts, so the
		// shadow player uses it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.server.baseUrl() + "audio/episode2-120.wav"), info);
		final Podcast33064_Episode episode = play(app.openEpisode(1));
		AndroidHost.run(1000);
		assertEquals("Error", status(episode));
		assertEquals(AudioService.State.Stopped, player().getState());
	}

	@Test
	public void downloadAndPlayPlaysTheCopy() {
		final Podcast33064_Episode episode = app.openEpisode(2);
		// Opening the episode starts the cache service, and the test waits for it before choosing
		// the menu entry.
		TestSupport.await(() -> AndroidHost.service(AudioCacheService.class) != null);
		contextMenu(episode, "Download and play");
		TestSupport.await(() -> player() != null && player().isPlaying());
		assertTrue(player().isPlayingFromCache());
		assertEquals("Playing", status(episode));
	}

	@Test
	public void goesToTheTrackThatPlays() {
		final Podcast33064_Episode episode = play(app.openEpisode(1));
		// TRACK_INDEX 0 moves the screen to the first row while row 1 keeps playing.
		episode.onNewIntent(episode.getIntent().putExtra("TRACK_INDEX", 0));
		assertEquals("1 of 3", TestSupport.text(episode, R.id.track_text));
		// onPrepareOptionsMenu is called by hand so that the entry's visibility reflects the
		// mismatch; choosing the entry shows the playing track again.
		episode.onPrepareOptionsMenu(shadowOf(episode).getOptionsMenu());
		assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		assertEquals("2 of 3", TestSupport.text(episode, R.id.track_text));
	}
}
