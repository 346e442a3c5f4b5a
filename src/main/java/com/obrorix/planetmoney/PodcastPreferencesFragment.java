package com.obrorix.planetmoney;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	/**
	 * Loads the preference screen and keeps the play mode list for summary updates; it must run
	 * after super.onCreate, which sets the preference manager.
	 */
	@Override
	public final void a() {
		if (null == a_4) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}
		final PreferenceScreen newPreferenceScreen = a_4.a(d_3, b());
		final PreferenceManager dm = a_4;
		final boolean result;
		if (newPreferenceScreen != dm.c) {
			if (null != dm.c) {
				dm.c.l();
			}
			dm.c = newPreferenceScreen;
			result = true;
		} else {
			result = false;
		}
		if (result && newPreferenceScreen != null) {
			b = true;
			// Binding is posted through message 1 only once, skipped if already pending.
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		final PreferenceScreen screen = b();
		playModePreference = (ListPreference) screen.c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is set to the current entry, as changes seen while paused are not delivered.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only list preferences get their summary refreshed to the chosen entry.
		final Preference preference = a(key);
		if (preference instanceof ListPreference) {
			final ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}
}
