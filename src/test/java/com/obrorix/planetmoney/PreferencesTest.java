/*
 * Checks the preferences screen, built with Robolectric.buildActivity: its action bar, the
 * DEFAULT_PLAY_MODE list preference changed through its dialog the way a user would, and the up
 * button, which finishes the activity. A second test reads the decode format Glide was configured
 * with, by reflection.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void playModeIsChosenOnThePreferencesScreen() {
		final Context context = RuntimeEnvironment.getApplication();
		final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		final ActionBar actionBar = activity.getSupportActionBar();
		assertEquals("Preferences", actionBar.getTitle());
		// The up arrow is enabled here; the last step of the test relies on it.
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		final ListPreference playMode = fragment.findPreference("DEFAULT_PLAY_MODE");
		// With nothing stored, the mode is Stream, and getDefaultPlayMode reads the same
		// preference that the list writes.
		assertEquals("Stream", playMode.getSummary());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));

		// The user taps the row, then "Download" in the dialog that it opens.
		fragment.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();
		// The dialog is posted to the main looper, so idling it makes the dialog show before its
		// list is read.
		shadowOf(Looper.getMainLooper()).idle();
		final ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Rows are matched by their shown text rather than by position; only the matching row is
		// clicked.
		for (int i = 0; i < choices.getChildCount(); i++) {
			if ("Download".equals(((TextView) choices.getChildAt(i)).getText().toString())) {
				choices.performItemClick(choices.getChildAt(i), i, choices.getItemIdAtPosition(i));
			}
		}
		// Idling again lets the click dismiss the dialog and store the choice before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Download", playMode.getSummary());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));

		// Home on this screen finishes it rather than starting another activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void glideDecodesAsArgb8888() {
		final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}
}
