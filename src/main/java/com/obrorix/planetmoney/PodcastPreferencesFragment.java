/*
 * Shows the preferences from XML and keeps list preference summaries showing the selected entry.
 * The play mode summary is refreshed on resume, and any list preference is refreshed when its
 * value changes while the fragment is resumed.
 */
package com.obrorix.planetmoney;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	/**
	 * Loads the preference screen and keeps the play mode list for summary updates.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// The XML must define this key: onResume uses the result without a null check, and
		// getEntry() must match a value or toString() fails.
		playModePreference = findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered only between resume and pause; changes made while hidden are
		// picked up only for play mode, in onResume.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.setSummary(playModePreference.getEntry().toString());
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys that are not list preferences, or not on this screen, are ignored.
		final Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			final ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
