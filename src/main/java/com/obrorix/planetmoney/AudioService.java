/*
 * Plays one track at a time from a playlist held in a static field, so every bound screen and
 * every start command sees the same list. A PLAY command releases any old player. It picks the
 * cached file when the audio_cache.dat map marks the episode downloaded and the file exists, then
 * prepares a new MediaPlayer asynchronously, and onPrepared starts or pauses it. Every state
 * change goes through setState, which copies the state onto the playlist and the episode's cache
 * status and broadcasts it. While playing, a main-thread handler broadcasts the position every
 * POSITION_INTERVAL milliseconds.
 */
package com.obrorix.planetmoney;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays one track of the current playlist with Android's MediaPlayer: the downloaded copy when the
 * audio cache holds one, else the address streamed. Screens bind to it and send PLAY, PAUSE and
 * STOP; it broadcasts its state, the position while playing, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.obrorix.planetmoney.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.obrorix.planetmoney.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.obrorix.planetmoney.audio.action.STOP";
	private static final String EXTRA_PREFIX = "com.obrorix.planetmoney.extra.";
	private static final String BROADCAST_PREFIX = "com.obrorix.planetmoney.broadcast.";
	/** The cache file whose map tells which episodes have a downloaded copy. */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final long POSITION_INTERVAL = 1000;

	private static Playlist playlist;

	/**
	 * Starts at -1, so the first track played always counts as a track change.
	 */
	public int currentTrack = -1;
	public int playerType;
	public State state = State.Stopped;
	private MediaPlayer player;
	/**
	 * When false, a prepared track is left paused instead of started.
	 */
	private boolean autoStart = true;
	private boolean streaming;
	private boolean playingFromCache;
	private int startPosition;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionReporter = new Runnable() {
		@Override
		public void run() {
			// The check ends the loop by itself once the state leaves Playing, even if the
			// callback was not removed.
			if (state == State.Playing) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/** A stopped copy of the playlist that was expanded gives way to the new one at the next setPlaylist. */
	static void onPlaylistExpanded(Playlist expanded) {
		final Playlist current = playlist;
		// Clearing the field leaves playlist null, so play does nothing and getCurrentItem gives
		// an empty item until setPlaylist is called again.
		if (current != null && current.isSamePlaylist(expanded) && current.playbackState == State.Stopped) {
			playlist = null;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public int getPlayerType() {
		return playerType;
	}

	public State getState() {
		return state;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/** The play position in milliseconds, or -1 when no track is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isPrepared() {
		return player != null && (state == State.Playing || state == State.Paused);
	}

	public boolean isStreaming() {
		return streaming;
	}

	public boolean isPlayingFromCache() {
		return playingFromCache;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			broadcastPosition(position);
		} else {
			// Before preparation the position is only stored for onPrepared to use. A later PLAY
			// replaces it with its own SEEK_TO, which defaults to 0.
			startPosition = position;
		}
	}

	/** The track being played, or an empty item when there is none. */
	public AudioItem getCurrentItem() {
		final AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item : new AudioItem();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Missing extras keep the current player type and track. A bare PLAY therefore resumes
			// the current track if it is paused, or else restarts it from 0.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", currentTrack), intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0));
		} else if (ACTION_PAUSE.equals(action)) {
			// PAUSE is ignored unless playing, so a PAUSE during Preparing leaves the unprepared
			// player alone.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			releasePlayer();
			setState(State.Stopped);
		}
		return START_NOT_STICKY;
	}

	private void play(int index, int position) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Resuming the same paused track keeps the existing player and its position, and the
		// SEEK_TO value is ignored.
		if (index == currentTrack && state == State.Paused) {
			player.start();
			setState(State.Playing);
			return;
		}
		// Every other case, including replaying the same track, discards the old player and starts
		// over.
		releasePlayer();
		final boolean trackChanged = index != currentTrack;
		currentTrack = index;
		playlist.currentIndex = index;
		if (trackChanged) {
			final Intent intent = broadcast("TRACK_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
			broadcastManager.sendBroadcast(intent);
		}
		final AudioItem item = playlist.getItem(index);
		String source = item.fileUri;
		final AudioCacheMap cache = AudioCacheService.findMap(CACHE_FILENAME);
		// The cached copy is used only when the map marks the episode downloaded and the file is
		// still on disk. For example, a downloaded episode whose file was removed is streamed from
		// its address again.
		playingFromCache = cache != null && cache.isCached(item.fileUri) && new File(cache.getFilePath(item.fileUri)).exists();
		if (playingFromCache) {
			source = cache.getFilePath(item.fileUri);
		}
		// A local track played from its own address does not count as streaming. This decides
		// between STREAMING and PLAYING in the cache status.
		streaming = !playingFromCache && !item.hasLocalCopy();
		startPosition = position;
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(source);
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// A source that cannot be set is handled like a player error: the player is released,
			// the state goes to Stopped and ERROR is broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		if (autoStart) {
			mp.start();
			setState(State.Playing);
		} else {
			setState(State.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		releasePlayer();
		setState(State.Stopped);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setState(State.Stopped);
		broadcastManager.sendBroadcast(broadcast("ERROR"));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionReporter);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Keeps the state on the playlist and the track's status in the audio cache. */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		final AudioCacheMap cache = AudioCacheService.findMap(CACHE_FILENAME);
		final String key = getCurrentItem().fileUri;
		if (cache != null && key != null) {
			if (newState == State.Playing) {
				cache.setStatus(key, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
			} else if (newState == State.Paused) {
				cache.setStatus(key, CacheItem.Status.PAUSED);
			} else if (newState == State.Stopped) {
				// On stop, an episode with a complete copy falls back to DOWNLOADED and any other
				// episode to STOPPED.
				cache.setStatus(key, cache.isCached(key) ? CacheItem.Status.DOWNLOADED : CacheItem.Status.STOPPED);
			}
		}
		final Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		// AudioItem is Parcelable, so the whole current item travels with the broadcast; when
		// there is no track, it is an empty item.
		intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
		broadcastManager.sendBroadcast(intent);
		if (newState == State.Playing) {
			// Removing the callback first keeps a single reporting loop when Playing is set again,
			// for example after a resume.
			handler.removeCallbacks(positionReporter);
			handler.post(positionReporter);
		}
	}

	private void broadcastPosition(int position) {
		final Intent intent = broadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().fileUri);
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
		broadcastManager.sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
