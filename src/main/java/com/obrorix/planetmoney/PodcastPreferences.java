/*
 * Hosts the preference fragment in an activity whose toolbar, when present, serves as the action
 * bar with an up button that closes the screen. A static helper reads the default play mode from
 * the default shared preferences.
 */
package com.obrorix.planetmoney;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
        // Runs on every onCreate, so after recreation a fresh fragment replaces the restored one.
        getSupportFragmentManager().beginTransaction().
				replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).
				commit();
		// The layout may lack a toolbar; the action bar is then set up only if the theme provides
		// one.
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLifecycle.onActivityStopped(this);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// Up just finishes the activity rather than navigating to a parent screen.
		if (itemId ==  android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns STREAM when the key is unset; valueOf throws IllegalArgumentException for a stored
	 * value that is not a PlayMode name.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return playMode;
	}

}
