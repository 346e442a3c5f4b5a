/*
 * Robolectric tests of the episode screen, which each test reaches through
 * TestSupport.openEpisode: it launches the list against FeedServer and taps one row. Some tests
 * check what the screen shows for one of the three feed entries. Others drive the screen's menu
 * and check where control lands: the caught share intent, the preferences screen and back, up to
 * the list, and a recreated activity. AndroidHost.idle follows each action so that posted work and
 * started activities settle before the asserts.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
	@Rule
	public final TestSupport app = new TestSupport();

	@Test
	public void showsAnEpisodeWithDateAndDescription() {
		final Podcast33064_Episode episode = app.openEpisode(0);
		assertEquals("Episode one: The price of coffee", TestSupport.text(episode, R.id.title_text));
		// The track text is the 1-based row over the playlist size, so row 0 of three entries
		// reads "1 of 3".
		assertEquals("1 of 3", TestSupport.text(episode, R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertTrue(TestSupport.text(episode, R.id.date_text).endsWith("ago"));
		assertEquals("Why a cup costs what it costs.", TestSupport.text(episode, R.id.description_text));
		assertEquals("10:00", TestSupport.text(episode, R.id.time_total));
		// The status line stays empty while nothing plays.
		assertEquals("", TestSupport.text(episode, R.id.status_text));
	}

	@Test
	public void showsAnEpisodeWithoutDateOrDescription() {
		final Podcast33064_Episode episode = app.openEpisode(2);
		assertEquals("3 of 3", TestSupport.text(episode, R.id.track_text));
		// Row 2 has no date, and its date view is GONE rather than left empty; its missing
		// description falls back to fixed text.
		assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
		assertEquals("No description", TestSupport.text(episode, R.id.description_text));
		assertEquals("0:30", TestSupport.text(episode, R.id.time_total));
	}

	@Test
	public void sharesTheEpisode() {
		final Podcast33064_Episode episode = app.openEpisode(0);
		shadowOf(episode).clickMenuItem(R.id.share);
		AndroidHost.idle();
		// No chooser appears here; AndroidHost records the intents of activities it would start,
		// and the first of them is the send intent.
		final Intent share = AndroidHost.otherActivities.get(0);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text joins the title, the feed's author field and the publication date, then
		// the audio address on the feed server.
		assertEquals("Listening to Episode one: The price of coffee (host@example.com (Stub Host), Dec 7, 2026) "
				+ app.server.baseUrl() + "audio/episode1-600.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void preferencesOpenAndUpReturnsToTheList() {
		final Podcast33064_Episode episode = app.openEpisode(1);
		shadowOf(episode).clickMenuItem(R.id.preferences);
		AndroidHost.idle();
		assertTrue(AndroidHost.current() instanceof PodcastPreferences);
		AndroidHost.current().onBackPressed();
		AndroidHost.idle();
		// Back from preferences returns to this same episode instance, not to a new one.
		assertTrue(episode.getSupportActionBar() != null && AndroidHost.current() == episode);

		shadowOf(episode).clickMenuItem(android.R.id.home);
		AndroidHost.idle();
		assertTrue(AndroidHost.current() instanceof Podcast33064);
	}

	@Test
	public void aConfigurationChangeKeepsTheTrack() {
		app.openEpisode(1);
		// recreate replaces the activity, yet the track index carries over, so row 1 still reads
		// "2 of 3".
		final Podcast33064_Episode recreated = (Podcast33064_Episode) AndroidHost.recreate();
		AndroidHost.idle();
		assertEquals("2 of 3", TestSupport.text(recreated, R.id.track_text));
	}
}
