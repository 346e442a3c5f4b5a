/*
 * Runs playlist requests one at a time on the IntentService worker thread. A load reads a playlist
 * file and checks its age. An expand builds a new playlist from four string-array resources, using
 * the current playlist's id, name, base URL and credentials. A save writes a playlist to
 * app-private storage. The loaded or expanded playlist sits in a static field shared across
 * instances, so an expand or save works only after a successful load or expand. Each step records
 * a status in shared preferences for the static query methods and reports its outcome as a local
 * broadcast, while cancel requests are acted on from onStartCommand on the main thread.
 */
package com.obrorix.planetmoney;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Podcast33064_PlaylistManager extends IntentService {

    /**
     * Action names, and through BROADCAST_PREFIX the broadcast action names, all begin with this
     * prefix, which getActionPrefix exposes to receivers.
     */
    private static final String ACTION_PREFIX = "com.obrorix.planetmoney.Podcast33064.PlaylistManager.";
    private static final String PREFS_NAME = "com.obrorix.planetmoney.Podcast33064.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use a different prefix from the actions, so receivers must use these constants rather
     * than build keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.obrorix.planetmoney.PlaylistManager.extra.";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_FAILED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_SERVICE_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives a single service instance while the process lives; onHandleIntent
     * replaces it after each successful load or expand.
     */
    private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel request and never cleared on this instance, so every later expand this
	 * instance handles reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	// Kept as members so that a running load or expansion can be cancelled from onStartCommand and onDestroy.
	private volatile Playlist.Expander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it for EXTRA_STATUS,
	 * and onDestroy reads it to let a save finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast33064_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Podcast33064_PlaylistManager.class);
		intent.putExtra(Podcast33064_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast33064_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // Always load
		return intent;
	}

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Podcast33064_PlaylistManager() {
        super("Podcast33064_PlaylistManager");
    }

    /**
     * Handles the load, expand and save requests passed in
     * through a {@link Intent}.
     *
     * @param intent intent describing the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Recorded before the filename is checked, so isLoadingOrExpanding reports true
				// for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than a day or timestamped in the future counts as
				// stale and is not loaded.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, so a cancel that lands after a
					// successful read still wins. The result is then neither made current nor
					// broadcast, although loadPlaylist has already handed it to AudioService.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, so a receiver calling
							// getCurrentPlaylist sees this playlist.
							setCurrentPlaylist(playlist);
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistIntent);
						}
					} else {
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction(ACTION_BROADCAST_PLAYLIST_FAILED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist recorded for the failure, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistIntent);
					}
				}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Null when no load or expand has succeeded in this process; that case ends as
                // ERROR_EXPANDING with an error broadcast that has no filename or id.
                final Playlist playlist = Podcast33064_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					Playlist newPlaylist = null;
					final String playlistId = playlist.id;
					// Each id defaults to 0, which is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it, so callers must
					// supply all four.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename leaves the flag as sent,
					// and savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand() runs, so onStartCommand and
							// onDestroy can cancel it from the main thread.
							this.expander = new Playlist.Expander(playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.Expander playlistExpander = this.expander;
								// The expander gets the current playlist's base URL and
								// credentials.
								playlistExpander.baseUrl = playlist.baseUrl;
								playlistExpander.userName = playlist.userName;
								playlistExpander.password = playlist.password;
								playlistExpander.authorization = playlist.authorization;
								newPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
							}
						}
					}
					// Tested even when expand returned a playlist, so a cancel during expansion
					// discards the result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the current playlist is replaced and before
						// the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(playlistIntent);
						}
						// The save runs on the same worker thread after the broadcast; the status
						// moves to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, or a null or empty filename, this ends as ERROR_SAVING
				// with an error broadcast.
				savePlaylist(Podcast33064_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, and onHandleIntent runs only after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Cancel a pending load or expansion, but let a save finish.
	@Override
	public void onDestroy() {
		// The reader is marked cancelled only when the status is not SAVING, because savePlaylist
		// puts its writer in the same field.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistFile != null)
				&& ((playlistFile.state == Playlist.PlaylistFile.State.NEW) || (playlistFile.state == Playlist.PlaylistFile.State.RUNNING))) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ((expander != null) && ((expander.state == Playlist.Expander.State.NEW) || (expander.state == Playlist.Expander.State.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while the worker is busy, so a cancel takes
		// effect at once. The intent still goes to super, is queued, and does nothing in
		// onHandleIntent. stopSelf() ends the service, so onDestroy runs too.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status is read from preferences, not the field, so these queries work from any context;
	 * a status left as LOADING or EXPANDING by a killed process still reads as in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.LOADING) || (lastStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.SAVING) || (lastStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The field is updated first so broadcastError reports the same value; commit() writes
	 * synchronously, so readers see it before the next step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent playlistIntent = new Intent();
		playlistIntent.setAction(ACTION_BROADCAST_SERVICE_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(playlistIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
        // Replacing the field makes later cancel requests target this read.
        this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			PlaylistStatus newStatus;
			try {
				final long currentTime = System.currentTimeMillis();
				this.playlistFile.read(this, filename);
				if (!(this.playlistFile.isCancelled()) && !(this.playlistFile.state == Playlist.PlaylistFile.State.FAILED)) {
					// Example: with the default max age of 86,400,000 ms and a file written 25
					// hours ago, the age is 90,000,000 ms, which exceeds the limit, so the status
					// is STALE and null is returned. A timestamp in the future gives a negative
					// age and is also stale.
					final long ageMillisecs = currentTime - playlistFile.timestamp;
					// If maxAge==0, just load
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					newPlaylist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// The playlist reaches AudioService here, before the caller checks for
					// cancellation.
					AudioService.setPlaylist(newPlaylist);
				}
				// Null here means the read was cancelled or failed; a failed read is an error, and
				// the caller records a cancelled one.
				if (this.playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return newPlaylist;
			} catch (FileNotFoundException fileExc) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
        }
        return newPlaylist;
    }

	/**
	 * Writes the playlist through a new PlaylistFile to the named private file. On success it
	 * records SAVED and broadcasts; a missing playlist or filename, or any IOException, ends in
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the reader field lets onDestroy see the SAVING status and leave this write
			// running.
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
				DataOutputStream outputStream = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name.
					outputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistFile.write(outputStream);
					playlistFile.state = Playlist.PlaylistFile.State.DONE;
				} catch (IOException writeExc) {
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					// Rethrown so the SAVED steps are skipped and the outer catch falls through to
					// ERROR_SAVING.
					throw writeExc;
				} finally {
					// Close sits in a nested finally so the stream is closed even if flush throws;
					// an IOException from either call also reaches the outer catch.
					if (outputStream != null) {
						try {
							outputStream.flush();
						} finally {
							outputStream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistIntent = new Intent();
				playlistIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(playlistIntent);
				return;
			} catch (IOException saveExc) {
				saveExc.printStackTrace();
			}
		}
		// Reached when the preconditions fail or the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The same static field is read by expand and save requests and by getCurrentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast33064_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Podcast33064_PlaylistManager.currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
