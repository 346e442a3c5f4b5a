/*
 * Start-up tests of the launcher activity Podcast33064. With the default feed, it lists the three
 * entries from FeedServer and opens one; with a failing feed and no saved playlist, it shows an
 * error message.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final TestSupport app = new TestSupport();

	@Test
	public void launcherListsTheFeedAndOpensAnEpisode() {
		final Podcast33064 launcher = app.launch();
		final RecyclerView list = launcher.findViewById(R.id.episode_list);
		// Measuring and laying out the list by hand creates the row views;
		// findViewHolderForAdapterPosition needs them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(3, list.getAdapter().getItemCount());
		final String[] titles = { "Episode one: The price of coffee", "Episode two: Interest rates", "Episode three: Short notes" };
		for (int row = 0; row < titles.length; row++) {
			final TextView title = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title);
			assertEquals(titles[row], title.getText().toString());
		}

		// openEpisode launches its own list and taps row 1, and the episode's intent carries that
		// row as TRACK_INDEX.
		final Podcast33064_Episode episode = app.openEpisode(1);
		assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
		assertEquals("Episode two: Interest rates", TestSupport.text(episode, R.id.title_text));
	}

	@Test
	public void aFailedFeedWithNothingSavedSaysSo() {
		// The feed path is set before the launch, and launch() is not used here because it waits
		// for rows that never come.
		app.setFeedPath("missing/");
		final Podcast33064 launcher = (Podcast33064) host.AndroidHost.launch(
				app.context.getPackageManager().getLaunchIntentForPackage(app.context.getPackageName()));
		TestSupport.await(() -> TestSupport.text(launcher, R.id.episodes_message).equals("Unable to load the episodes"));
	}
}
