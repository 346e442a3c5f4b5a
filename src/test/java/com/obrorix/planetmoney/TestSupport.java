package com.obrorix.planetmoney;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AndroidHost;
import host.FeedServer;

/** A fresh app process with the stub feed host, and what the tests look at. */
final class TestSupport extends ExternalResource {
	FeedServer server;
	final Context context = RuntimeEnvironment.getApplication();

	@Override
	protected void before() throws Throwable {
		// Static state outlives a test in the same JVM and is cleared so each test starts empty.
		Podcast33064_PlaylistManager.setCurrentPlaylist(null);
		AudioService.setPlaylist(null);
		// Set by name through reflection, so renaming the field breaks this silently.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// The last test's receivers stay registered with the singleton, which a new process would not have.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// A new host per test, so no response is shared between tests.
		server = FeedServer.start();
		// The default feed is the host's root.
		setFeedPath("");
	}

	/** Nothing of this test is left to report into the next: its host, services and threads end. */
	@Override
	protected void after() {
		server.stop();
		AndroidHost.shutdown();
		// Cleared again so this test's receivers cannot record the next test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	void setFeedPath(String path) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(Podcast33064.FEED_BASE_URL, server.baseUrl() + path).commit();
	}

	/** Launches the app and opens the episode of the list's row (0-based). */
	Podcast33064_Episode openEpisode(int row) {
		final Activity launcher = launch();
		final RecyclerView list = launcher.findViewById(R.id.episode_list);
		// Without a measure and a layout the adapter has no view holder for the row to click.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		// Lets the episode activity start before the current activity is read.
		AndroidHost.idle();
		return (Podcast33064_Episode) AndroidHost.current();
	}

	Podcast33064 launch() {
		final Podcast33064 activity = (Podcast33064) AndroidHost.launch(
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		final RecyclerView list = activity.findViewById(R.id.episode_list);
		// Returns only once the feed has filled the list; a failing feed makes this time out.
		await(() -> list.getAdapter().getItemCount() > 0);
		return activity;
	}

	static void await(BooleanSupplier condition) {
		// Gives up after 20 s and fails the test instead of hanging.
		assertTrue(AndroidHost.waitFor(condition, 20000));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The local broadcasts of these actions from now on. */
	List<Intent> record(String... actions) {
		final List<Intent> intents = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A broadcast that carries a category the filter lacks does not match, so the default
		// category is needed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, filter);
		// Filled as broadcasts arrive, so callers await it and do not read it at once.
		return intents;
	}
}
