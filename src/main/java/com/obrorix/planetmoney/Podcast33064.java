/*
 * Shows the podcast's episodes in a RecyclerView and drives the playlist manager service through
 * intents and local broadcasts. onCreate registers the receiver, then shows the manager's
 * in-memory playlist or asks for the saved file at the manager's default maximum age. The receiver
 * answers each broadcast with the next step: show the list, expand the feed when nothing was
 * loaded, or, when expanding ends in error or cancel, load the saved file again with its max-age
 * extra kept. Tapping a row opens the episode screen at that index.
 */
package com.obrorix.planetmoney;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

/**
 * The podcast's own screen and the app's launcher: it lists the episodes of the podcast's feed.
 * The list is the saved playlist while it is fresh; else the feed, expanded and saved; and when
 * the feed fails, the saved playlist however old it is.
 */
public class Podcast33064 extends AndromoActivity {
	static final String PLAYLIST_ID = "Podcast33064";
	/**
	 * The one file name used both for loading and for saving after expansion.
	 */
	static final String PLAYLIST_FILENAME = "Podcast33064_playlist.dat";
	/** The default preference that points the feed's base address elsewhere than the resource. */
	static final String FEED_BASE_URL = "FEED_BASE_URL";

	private final EpisodeAdapter adapter = new EpisodeAdapter();
	private TextView messageView;
	/**
	 * Set when the fallback load begins; after that the receiver neither expands nor repeats the
	 * fallback, and every broadcast except a loaded list or a save error shows the error message.
	 */
	private boolean loadingAnyAge;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the manager's prefix, so the comparisons below see names such as
			// broadcast.PLAYLIST_LOADED; each action the filter admits starts with that prefix.
			final String action = intent.getAction().substring(Podcast33064_PlaylistManager.getActionPrefix().length());
			final String status = intent.getStringExtra(Podcast33064_PlaylistManager.EXTRA_STATUS);
			if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
				showPlaylist(Podcast33064_PlaylistManager.getCurrentPlaylist());
			} else if (status != null && status.endsWith("_EXPANDING") && !loadingAnyAge) {
				loadingAnyAge = true;
				startService(Podcast33064_PlaylistManager.createLoadIntent(Podcast33064.this, PLAYLIST_FILENAME));
			} else if ("broadcast.PLAYLIST_NOT_LOADED".equals(action) && !loadingAnyAge) {
				expandFeed();
			} else if (loadingAnyAge && !PlaylistStatus.ERROR_SAVING.name().equals(status)) {
				messageView.setText(R.string.episodes_error);
				messageView.setVisibility(View.VISIBLE);
			}
		}
	};

	/** Plays the track once its download completes. */
	static PendingIntent createAutoPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		final Intent intent = new Intent("com.obrorix.planetmoney.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.obrorix.planetmoney.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.obrorix.planetmoney.extra.PLAYER_TYPE", 2);
		// The request code keeps this PendingIntent apart from others for AudioService; for an
		// equal code, FLAG_UPDATE_CURRENT replaces the extras of the existing one.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast33064_activity_title);
		messageView = findViewById(R.id.episodes_message);
		final RecyclerView list = findViewById(R.id.episode_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);

		// The receiver is registered before any load is started, so the first answer cannot arrive
		// unheard.
		final String prefix = Podcast33064_PlaylistManager.getActionPrefix() + "broadcast.";
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(prefix + name);
		}
		// With DEFAULT in the filter, broadcasts carrying that category still match; broadcasts
		// with no categories match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		final Playlist playlist = Podcast33064_PlaylistManager.getCurrentPlaylist();
		// An empty in-memory playlist counts as none and triggers a load.
		if (playlist != null && playlist.getSize() > 0) {
			showPlaylist(playlist);
		} else {
			// The manager's default maximum age: the saved playlist only while it is fresh.
			final Intent load = Podcast33064_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
			load.removeExtra(Podcast33064_PlaylistManager.EXTRA_MAX_AGE_MILLISECS);
			startService(load);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the onCreate receiver, so a destroyed screen gets no further broadcasts.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void expandFeed() {
		// Reuses the manager's playlist when there is one; otherwise installs an empty one under
		// PLAYLIST_ID as the current playlist.
		Playlist playlist = Podcast33064_PlaylistManager.getCurrentPlaylist();
		if (playlist == null) {
			playlist = new Playlist(PLAYLIST_ID, getString(R.string.Podcast33064_activity_title), new ArrayList<AudioItem>());
			Podcast33064_PlaylistManager.setCurrentPlaylist(playlist);
		}
		// The FEED_BASE_URL preference, when set, replaces the resource base address on the
		// current playlist before the expand starts.
		playlist.baseUrl = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(FEED_BASE_URL, getString(R.string.Podcast33064_base_url));
		startService(createExpandIntent(this));
	}

	/** Expands the feed from the playlist's resource arrays into the manager's playlist, and saves it. */
	static Intent createExpandIntent(Context context) {
		final Intent expand = new Intent(Podcast33064_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context,
				Podcast33064_PlaylistManager.class);
		expand.putExtra(Podcast33064_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast33064_files);
		expand.putExtra(Podcast33064_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast33064_titles);
		expand.putExtra(Podcast33064_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast33064_descriptions);
		expand.putExtra(Podcast33064_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast33064_track_types);
		// The same file name as the loads, so the save and later loads name one file.
		expand.putExtra(Podcast33064_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		expand.putExtra(Podcast33064_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		return expand;
	}

	private void showPlaylist(Playlist playlist) {
		// Replaces the whole list and hides the message view, whether it was showing an error or
		// not.
		adapter.playlist = playlist;
		adapter.notifyDataSetChanged();
		messageView.setVisibility(View.GONE);
	}

	private final class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		Playlist playlist;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.podcast33064_row, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = playlist.getItem(position);
			((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
			// The date as the episode screen shows it: relative when it can be read.
			String dateText = item.pubDate;
			// DateParser gives null for a null or unreadable date; the raw pubDate is shown then,
			// and a null or empty one hides the date view.
			final Date date = DateParser.parse(item.pubDate);
			if (date != null) {
				// Relative to now, with a minimum resolution of one minute (60000 ms).
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), new Date().getTime(), 60000L, 327680).toString();
			}
			final TextView dateView = (TextView) holder.itemView.findViewById(R.id.row_date);
			dateView.setText(dateText);
			dateView.setVisibility(dateText != null && dateText.length() > 0 ? View.VISIBLE : View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Intent intent = new Intent(Podcast33064.this, Podcast33064_Episode.class);
					// The position is taken at click time, not at binding, so a row that has moved
					// since still opens its current index.
					intent.putExtra("TRACK_INDEX", holder.getAdapterPosition());
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			// 0 until a playlist has been shown.
			return playlist != null ? playlist.getSize() : 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast33064_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * No parent screens and no reachable parent: this screen sits at the top of the navigation.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast33064_main);
	}
}
