/*
 * Drives a podcast episode screen. It shows one item of a shared playlist, plays, pauses and seeks
 * it through a bound AudioService, and downloads, cancels or deletes its offline copy through a
 * bound AudioCacheService. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the cache, unbinds the services and unregisters the receivers, so
 * the service fields are null outside the started state and many methods test for that. Service
 * broadcasts reach the receivers, which filter by the shown file URI or track index before they
 * refresh the status label, seek bar, play and pause buttons and menus. The playlist and
 * trackIndex fields pick the shown item and are read by most of the helpers.
 */
package com.obrorix.planetmoney;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33064_Episode extends AndromoActivity {
    /**
     * Shared by every instance of this screen. When false, onCreateContextMenu offers neither
     * download entry and onPrepareOptionsMenu hides the download, cancel and delete menu items.
     */
    private static boolean allowDownload = true;
    /**
     * Shared helper, used only by isParentReachable with the "material" style key.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last toolbar swatch colour that onToolbarSwatchReady received; it is painted behind the
     * playback controls and the episode header.
     */
    private int swatchColor;
    /**
     * Colour for the control icons and the labels around them. applyTintColor overwrites it; when
     * no theme colour can be resolved, the current value is kept and applied as is.
     */
    private int tintColor = -536870913;

    /**
     * Reacts to broadcasts from the audio cache service. Apart from LOADED, each branch drops
     * intents whose URI extra is null, empty or not the shown file, so events about other episodes
     * leave this screen unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obrorix.planetmoney.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");
                // LOADED names a cache file, not an episode. Only the shared audio_cache.dat and
                // this podcast's own cache file trigger a refresh; these are the two files that
                // onStart and the cache connection select and merge.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast33064_cache.dat")))
                    updateCacheMenuItems();
            } else
            if ("com.obrorix.planetmoney.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
                // DOWNLOADING only refreshes the menus, so their download and cancel entries
                // follow the new status; byte progress and the progress bar are handled by
                // FileDownloaderReceiver.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                    updateCacheMenuItems();
            } else
            if ("com.obrorix.planetmoney.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.obrorix.planetmoney.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // A finished download and a file that was already cached end the same way: the
                    // progress bar hides, the menus are recomputed and the label shows DOWNLOADED.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.Status.DOWNLOADED);
                    // The status is written back only when the cache service is bound and a
                    // playlist exists. position stays -1 when no audio service is bound, and then
                    // only the status is stored; otherwise the player's current position is saved
                    // with it, so playback can later resume from the same point.
                    if(fromUri != null && audioCacheService != null && playlist != null)
                    {
                        int position = -1;
                        if(audioService != null)
                            position = audioService.getPosition();
                        if(position != -1)
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    }
                }
            } else
            if ("com.obrorix.planetmoney.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // Shows a temporary "deleted" message, then after 4500 ms puts back a label
                    // from the current state: PLAYING, PAUSED, or else the cache status of the
                    // shown file. The delayed task reads the services and the shown track when it
                    // runs, not when it was posted, so a track change or a playback change in
                    // between is reflected.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if(uiHandler != null)
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                             public void run() {
                                 if(audioService != null)
                                 {
                                     if(audioService.isPlaying())
                                         setStatusText(CacheItem.Status.PLAYING);
                                     else
                                     if(audioService.isPaused())
                                         setStatusText(CacheItem.Status.PAUSED);
                                     else
                                     if(audioCacheService != null)
                                         setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                 } else
                                 if(audioCacheService != null)
                                     setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                 updateCacheMenuItems();
                             }
                         }, 4500L);
                    Toast.makeText(Podcast33064_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else
            if ("com.obrorix.planetmoney.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // A cancelled download sets the CANCELLED label; the menus are recomputed from
                    // whatever status the cache service now reports for the file.
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateCacheMenuItems();
                }
            } else
            if ("com.obrorix.planetmoney.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // A non-empty ERROR_MESSAGE is inserted into the error_message format string;
                    // an absent or empty one falls back to the generic ERROR label.
                    String errorMessage = intent.getStringExtra("com.obrorix.planetmoney.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            errorMessage
                        }));
                    else
                        setStatusText(CacheItem.Status.ERROR);
                    updateCacheMenuItems();
                }
            } else
            if ("com.obrorix.planetmoney.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries the URI in the FILE extra instead of FROM_URI. The status
                // arrives as an enum constant name; valueOf throws IllegalArgumentException for a
                // name that CacheItem.Status does not define, so sender and receiver must share
                // the enum.
                String file = intent.getStringExtra("com.obrorix.planetmoney.extra.FILE");
                if(file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                {
                    String statusName = intent.getStringExtra("com.obrorix.planetmoney.extra.STATUS");
                    if(statusName != null)
                    {
                        CacheItem.Status mStatus = CacheItem.Status.valueOf(statusName);
                        setStatusText(mStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Reacts to playback broadcasts from the audio service. State changes drive the buttons,
     * blinking and status label; position changes move the seek bar and save progress; track
     * changes switch the shown item; player errors set the ERROR label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrorix.planetmoney.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.obrorix.planetmoney.extra.STATE");
                int playerType = intent.getIntExtra("com.obrorix.planetmoney.extra.PLAYER_TYPE", 0);
                AudioItem audioitem = intent.getParcelableExtra("com.obrorix.planetmoney.extra.CURRENT_ITEM");
                // A state change applies to this screen only when the sender reports player type
                // 2, the type this screen sets on its play intents, and the playlist's current
                // item is the shown track. Any other case, including playback of another track or
                // another player, resets the controls to idle.
                if(playerType == 2 && playlist != null && audioitem != null)
                {
                    if(playlist.getCurrentIndex() == trackIndex && audioitem.isSameItem(playlist.getCurrentItem()))
                    {
                        // stateName must be the name of an AudioService.State constant; valueOf
                        // throws for any other name.
                        AudioService.State state = AudioService.State.valueOf(stateName);
                        updatePlayPauseButtons(state == AudioService.State.Playing);
                        CacheItem.Status mStatus = null;
                        // Playing resyncs the seek bar and restarts the once-a-second updater
                        // through syncPlayerState. The label prefers any cache status other than
                        // NONE over plain PLAYING.
                        if(state == AudioService.State.Playing)
                        {
                            syncPlayerState();
                            stopBlinking();
                            mStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.PLAYING);
                        } else
                        if(state == AudioService.State.Paused)
                        {
                            startBlinking();
                            mStatus = CacheItem.Status.PAUSED;
                        } else
                        if(state != AudioService.State.Stopped)
                        {
                            if(state == AudioService.State.Preparing)
                            {
                                stopBlinking();
                                if(playlist != null)
                                {
                                    AudioItem shownItem = playlist.getItem(trackIndex);
                                    if(shownItem != null && shownItem.isCacheable() && (audioCacheService == null || !audioCacheService.isCached(shownItem.fileUri)))
                                        setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        } else
                        {
                            // Stopped clears the position display to 0:00 and falls back to
                            // STOPPED, which setStatusText shows as an empty label, unless the
                            // cache has a status of its own for the file.
                            resetProgress();
                            stopBlinking();
                            mStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.STOPPED);
                        }
                        if(mStatus != null)
                            setStatusText(mStatus);
                        // The goto-current-track entry is recomputed only on a transition to
                        // Playing; other states leave its visibility as it was.
                        if(AudioService.State.valueOf(stateName) == AudioService.State.Playing)
                            updateGotoTrackItem();
                    } else
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                    }
                } else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else
            if ("com.obrorix.planetmoney.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("com.obrorix.planetmoney.extra.FILE");
                // isCurrentFile rejects null and empty names, so position updates for other
                // episodes neither move this seek bar nor touch any saved progress from here. The
                // position uses the same unit as the seek bar, whose max comes from the item
                // duration times 1000 or from the service's duration.
                if(isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.obrorix.planetmoney.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }
                    if(audioCacheService != null)
                        audioCacheService.setProgress(file, position);
                }
            } else
            if (!"com.obrorix.planetmoney.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                if ("com.obrorix.planetmoney.broadcast.TRACK_CHANGED".equals(action))
                {
                    int index = intent.getIntExtra("com.obrorix.planetmoney.extra.TRACK_INDEX", -1);
                    // When the service moves to another index, this screen follows it with
                    // showTrack; an index equal to the shown one causes no redraw.
                    if(index != trackIndex)
                        showTrack(index);
                } else
                if ("com.obrorix.planetmoney.broadcast.ERROR".equals(action) && audioService != null)
                    setStatusText(CacheItem.Status.ERROR);
            }
        }
    }

    /**
     * Shows download progress for the shown file as a byte count in the status line and a progress
     * bar; cancel and error hide the bar and recompute the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrorix.planetmoney.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    long progressBytes = intent.getLongExtra("com.obrorix.planetmoney.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.obrorix.planetmoney.extra.TOTAL_BYTES", 0L);
                    // With a known total the status reads "x of y" and the bar is sized. When the
                    // total is 0 or below, only the received byte count is shown and the bar is
                    // left as it was.
                    if(totalBytes > 0L)
                    {
                        setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int values only, so both long byte counts pass through
                        // the same FormatUtils.toProgressValue conversion. The bar hides itself
                        // once progress reaches max, for example when both counts are equal at the
                        // end of the transfer.
                        int progress = FormatUtils.toProgressValue(progressBytes);
                        int max = FormatUtils.toProgressValue(totalBytes);
                        // The bar is looked up lazily because it may not exist yet when the first
                        // progress broadcast arrives.
                        if(downloadProgress == null)
                            downloadProgress = findViewById(R.id.download_progress);
                        if(downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
                        }
                    } else
                    {
                        setStatusMessage(FormatUtils.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else
            if ("com.obrorix.planetmoney.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // Cancel resets the label, hides the bar and lets the menus bring back the
                    // entries that match the new cache status.
                    setStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else
            if ("com.obrorix.planetmoney.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.obrorix.planetmoney.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, new Object[] {
                            errorMessage
                        }));
                    else
                        setStatusText(CacheItem.Status.ERROR);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Position of the parent podcast class in activity_000_classes. onCreate searches for it once,
     * showTrack passes it to ActivityTitles.get, and it stays -1 when no entry matches.
     */
    int parentIndex = -1;
    /**
     * Views cached by the lookup helpers. onStop clears statusView and seekBar, so the next start
     * finds them again in the current layout.
     */
    private TextView statusView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Default play mode. onStart reloads it from PodcastPreferences on each start; the play button
     * and the Play context entry pass it to playWithMode.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Shared playlist, taken from Podcast33064_PlaylistManager or adopted from the audio service
     * when that holds the same list or one recorded for this class.
     */
    private Playlist playlist;
    /**
     * Index of the shown item; showTrack sets it only when the playlist has an item there, and it
     * stays -1 until then.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Visibility that the next blinker tick applies; it is flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity; used to post the delayed status restore
     * after a deletion.
     */
    private Handler uiHandler = new Handler();

    private ProgressBar downloadProgress;
    private AudioCacheService audioCacheService;
    /**
     * Bound is set in the connection callback; Binding marks a bindService call still in flight.
     * Together they stop onStart from binding twice and let onStop unbind even before the callback
     * arrived.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One listener of each kind is shared; updatePlayPauseButtons swaps which one the buttons
     * container uses.
     */
    private Podcast33064_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast33064_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioService audioService;
    /**
     * Same bound/binding pair as for the cache service, for the audio service connection.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Toggles the current-time label to make it blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label switches between VISIBLE and INVISIBLE rather than GONE, so it keeps its
            // space and the control row does not shift while it blinks.
            if(blinkView != null)
            {
                if(blinkVisible)
                    blinkView.setVisibility(View.VISIBLE);
                else
                    blinkView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Moves the seek bar along with playback once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Works only while the service is playing or paused. The bar moves only when the
            // service holds this playlist and is on the shown track, so browsing another episode
            // does not show the playing one's position.
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrack == trackIndex)
                {
                    int position = audioService.getPosition();
                    // A position of 0 or below is shown as 0:00 with an empty bar.
                    if(position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Reposts itself every 1000 ms only while playing, so a pause ends the loop until
                // syncPlayerState posts it again.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };


    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView totalTimeView;
    private TextView blinkView;

    /**
     * Looks the seek bar up on demand, since onStop clears the field and the layout may not
     * contain one.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache status wins over defaultStatus unless it is NONE or the cache service is unbound.
     * For example, a file the cache reports as DOWNLOADED stays DOWNLOADED, while a file with
     * status NONE gets the default such as PLAYING.
     */
    private CacheItem.Status resolveCacheStatus(String fileUri, CacheItem.Status defaultStatus) {
        CacheItem.Status mStatus = CacheItem.Status.NONE;
        if(audioCacheService != null)
            mStatus = audioCacheService.getStatus(fileUri);
        return mStatus != CacheItem.Status.NONE ? mStatus : defaultStatus;
    }

    // Apply the tint color to all icons and text views.
    // If wantedColor == -1, derive the tint from the current toolbar theme.
    private void applyTintColor(int wantedColor) {
        if (wantedColor == -1) {
            int ref = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // ref 0 means the current theme defines no toolbar_theme attribute; tintColor then
            // keeps its earlier value and the views below still receive it.
            if (ref != 0) {
                wantedColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, ref));
                tintColor = wantedColor;
            }
        } else {
            tintColor = wantedColor;
        }

        // SRC_IN keeps the outline of each icon and fills it with the tint colour alone.
        ImageView iv = findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(tintColor);
        tv = findViewById(R.id.status_text);
        if (tv != null) tv.setTextColor(tintColor);
        tv = findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(tintColor);
        tv = findViewById(R.id.track_text);
        if (tv != null) tv.setTextColor(tintColor);
        tv = findViewById(R.id.date_text);
        if (tv != null) tv.setTextColor(tintColor);
    }
    /**
     * The service is started before binding so it keeps running after this screen unbinds in
     * onStop. With an existing binding the connection callback does not fire again, so the seek
     * bar and buttons are resynced directly.
     */
    private void startAudioService(Intent svcIntent) {
        startService(svcIntent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(svcIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else
            syncPlayerState();
    }

    /**
     * Ids already in the menu are skipped, so two branches may ask for the same entry without it
     * appearing twice. Group and order are both 0, so entries appear in the order they are added.
     */
    private static void addContextMenuItem(ContextMenu contextMenu, int itemId, int titleRes) {
        if(contextMenu.findItem(itemId) == null)
            contextMenu.add(0, itemId, 0, titleRes);
    }



    /**
     * STOPPED and READY are shown as an empty label; every other status shows its own label text.
     * The view is looked up again after onStop cleared it.
     */
    private void setStatusText(CacheItem.Status mStatus) {
        if (statusView == null)
            statusView = findViewById(R.id.status_text);
        if (statusView != null)
            if (mStatus == CacheItem.Status.STOPPED || mStatus == CacheItem.Status.READY)
                statusView.setText("");
            else
                statusView.setText(mStatus.getLabel(this));
    }



    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding buttons view does
     * what the visible button would do: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if(playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if(pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Refuses a download without a cache service and while the file is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; any other status, NONE included, allows one.
     */
    private boolean canDownload(String fileUri) {
        if(audioCacheService == null)
            return false;
        CacheItem.Status mStatus = audioCacheService.getStatus(fileUri);
        return mStatus != CacheItem.Status.QUEUED && mStatus != CacheItem.Status.DOWNLOADING && mStatus != CacheItem.Status.DOWNLOADED && mStatus != CacheItem.Status.PLAYING;
    }

    /**
     * Posts the blink task once after the interval and records that it runs, so repeated Paused
     * events do not queue extra copies of the task.
     */
    private void startBlinking() {
        if(blinker != null)
        {
            if(!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Requires blinkView as well. It removes pending ticks and forces the label VISIBLE, since a
     * stop may arrive while the label is in its hidden phase.
     */
    private void stopBlinking() {
        if(blinker != null && blinkView != null)
        {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses how to play the shown item, in this order: a local copy or stream-only item plays at
     * once; an unavailable or non-cacheable item ends here; without a cache service a toast
     * explains it; a cached file plays from cache; STREAM mode streams; any other mode starts a
     * download. Each play path sends a PLAY intent with the track index, player type 2 and the
     * seek bar position, after storing that position in the cache.
     */
    private void playWithMode(PlayMode preferredMode) {
        if(playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service receives this playlist and autostart before the intent goes out, so the
        // track index in the intent refers to the same list.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null)
            return;

        if(audioItem.hasLocalCopy() || audioItem.isStreamOnly())
        {
            Intent playIntent = new Intent("com.obrorix.planetmoney.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.obrorix.planetmoney.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.obrorix.planetmoney.extra.PLAYER_TYPE", 2);
            // Playback resumes from whatever the seek bar shows, so a position the user dragged to
            // before pressing play is used as the start.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.obrorix.planetmoney.extra.SEEK_TO", seekPosition);
            if(audioCacheService != null)
                audioCacheService.setProgress(audioItem.fileUri, seekPosition);
            setStatusText(CacheItem.Status.PLAYING);
            startAudioService(playIntent);
            return;
        }
        // Items that are unavailable or not cacheable cannot be played from here.
        if(audioItem.isUnavailable() || !audioItem.isCacheable())
            return;

        if(audioCacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioCacheService.isCached(audioItem.fileUri))
        {
            Intent playIntent = new Intent("com.obrorix.planetmoney.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.obrorix.planetmoney.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.obrorix.planetmoney.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.obrorix.planetmoney.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(audioItem.fileUri, seekPosition);
            // The label says STREAMING only if the service is already on this file and reports
            // streaming; otherwise it says PLAYING.
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
            startAudioService(playIntent);
            return;
        }
        if(preferredMode == PlayMode.STREAM)
        {
            Intent playIntent = new Intent("com.obrorix.planetmoney.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.obrorix.planetmoney.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.obrorix.planetmoney.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.obrorix.planetmoney.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(audioItem.fileUri, seekPosition);
            // In stream mode the label says PLAYING only when the service is already on this file
            // and plays it from cache; otherwise it says STREAMING.
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().fileUri) && audioService.isPlayingFromCache() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
            startAudioService(playIntent);
        } else
        if(canDownload(audioItem.fileUri))
        {
            if(audioItem.fileUri != null && audioItem.fileUri.length() > 0)
            {
                // The download needs external storage. The saved progress is kept so playback can
                // resume after the download. Any copy is replaced; true is the autoplay flag.
                if(NetworkChecker.isStorageAvailable())
                {
                    audioCacheService.setProgress(audioItem.fileUri, getSeekPosition());
                    if(!audioCacheService.downloadWithOverwrite(audioItem.fileUri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                } else
                {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
     * compare incoming URIs against this value and reject empty ones, so an empty result matches
     * no broadcast.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.fileUri;
        }
        return "";
    }

    /**
     * Same rule as the receivers use: null and empty names never count as the shown file.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * True only when the service holds the same playlist and its current track is the shown one.
     * hasActivePlaylist below drops the track test, so stop and rewind act on whichever track of
     * this playlist the service has loaded.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrack == trackIndex;
    }

    private boolean hasActivePlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A download counts as pending while it is QUEUED or DOWNLOADING; without a cache service
     * nothing is pending.
     */
    private boolean isDownloadPending(String fileUri) {
        if(audioCacheService == null)
            return false;
        CacheItem.Status mStatus = audioCacheService.getStatus(fileUri);
        return mStatus == CacheItem.Status.QUEUED || mStatus == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Pauses only when the service is on this exact track. The cache entry is marked PAUSED before
     * the PAUSE intent is sent, so the saved status changes before the service answers.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex)
        {
            if(audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.Status.PAUSED);
            startService(new Intent("com.obrorix.planetmoney.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Writes free text such as progress or error messages, where setStatusText would use a status
     * label.
     */
    private void setStatusMessage(String message) {
        if(statusView == null)
            statusView = findViewById(R.id.status_text);
        if(statusView != null)
            statusView.setText(message);
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void updateCacheStatus(String fileUri) {
        if(audioCacheService != null)
            setStatusText(audioCacheService.getStatus(fileUri));
    }

    // Restores a saved scrub position by showing the cached progress and updating the current-time label.
    private void restoreSavedProgress(String fileUri) {
        // Only a positive saved value is applied; otherwise the bar and time label keep what they
        // show.
        if(audioCacheService != null)
        {
            int p = audioCacheService.getProgress(fileUri);
            if(p > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(p);
                setCurrentTimeText(FormatUtils.formatTime(p));
            }
        }
    }

    /**
     * Hides the bar instead of resetting it; the next progress broadcast makes it visible again.
     */
    private void hideDownloadProgress() {
        if(downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Makes index the shown item and redraws the screen for it: title, track counter, date,
     * description, cache status, download bar, saved position, duration, menus and play state. An
     * index with no item in the playlist leaves trackIndex and the screen unchanged.
     */
    private void showTrack(int index) {
        AudioItem audioItem;
        if(playlist == null)
            return;
        audioItem = playlist.getItem(index);
        if(audioItem == null)
            return;
        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;
        String dateText = "";

        // Format publication date as a relative label for display in the track row.
        if(audioItem.pubDate != null && audioItem.pubDate.length() > 0)
        {
            Date date = DateParser.parse(audioItem.pubDate);
            if(date != null)
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateText = audioItem.pubDate;
        }

        TextView titleView = findViewById(R.id.title_text);
        if(titleView != null)
            titleView.setText(title);

        TextView trackTextView = findViewById(R.id.track_text);
        // The counter is one-based: trackIndex 0 in a playlist of 12 items passes 1 and 12 to the
        // x_of_y string.
        if(trackIndex != -1 && playlist != null)
        {
            String trackLabel = getString(R.string.x_of_y, new Object[] {
                    Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.getSize())
            });
            if(trackTextView != null)
            {
                trackTextView.setText(trackLabel);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else
        if(trackTextView != null)
            trackTextView.setVisibility(View.GONE);

        TextView dateView = findViewById(R.id.date_text);
        if(dateText != null && dateText.length() > 0)
        {
            if(dateView != null)
            {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else
        if(dateView != null)
            dateView.setVisibility(View.GONE);

        TextView descriptionView = findViewById(R.id.description_text);
        // A null description shows the no_description text, while an empty one is shown as empty.
        if(descriptionView != null)
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        TextView artistHeadingView = findViewById(R.id.artist_heading);
        View artistDividerView = findViewById(R.id.artist_line);
        TextView artistView = findViewById(R.id.artist_text);
        if("".length() > 0)
        {
            if(artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if(artistDividerView != null)
                artistDividerView.setVisibility(View.VISIBLE);
            if(artistView != null)
            {
                artistView.setText("");
                artistView.setVisibility(View.VISIBLE);
            }
        } else
        {
            if(artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if(artistDividerView != null)
                artistDividerView.setVisibility(View.GONE);
            if(artistView != null)
                artistView.setVisibility(View.GONE);
        }
        // The label first shows the cache status; the state block further down may replace it once
        // the audio service state is known.
        updateCacheStatus(audioItem.fileUri);
        CacheItem.Status mStatus = CacheItem.Status.NONE;
        if(audioCacheService != null)
            mStatus = audioCacheService.getStatus(audioItem.fileUri);
        // The download bar stays only while the cache reports DOWNLOADING for this file, so moving
        // to another track hides a bar that belonged to the previous one.
        if(mStatus != CacheItem.Status.DOWNLOADING)
            hideDownloadProgress();
        restoreSavedProgress(audioItem.fileUri);

        // The duration in seconds is scaled by 1000 for the seek bar, for example 1800 seconds
        // gives a max of 1,800,000. A duration of 0 or less leaves the old total and max until
        // syncPlayerState takes them from the service.
        if(audioItem.durationSeconds > 0)
        {
            setTotalTimeText(FormatUtils.formatDuration(audioItem.durationSeconds));
            if(getSeekBar() != null)
                seekBar.setMax(audioItem.durationSeconds * 1000);
        }
        updateGotoTrackItem();
        updateCacheMenuItems();

        // Same state handling as the STATE_CHANGED branch of AudioServiceReceiver, applied to the
        // service's present state so a newly shown track starts with matching buttons, blinking
        // and label.
        if(audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.State prevState = audioService.getState();
            CacheItem.Status stateStatus = null;
            if(prevState == AudioService.State.Playing)
            {
                syncPlayerState();
                stopBlinking();
                stateStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.PLAYING);
            } else
            if(prevState == AudioService.State.Paused)
            {
                startBlinking();
                stateStatus = CacheItem.Status.PAUSED;
            } else
            if(prevState != AudioService.State.Stopped)
            {
                if(prevState == AudioService.State.Preparing)
                {
                    stopBlinking();
                    if(playlist != null)
                    {
                        AudioItem shownItem = playlist.getItem(trackIndex);
                        if(shownItem != null && shownItem.isCacheable() && (audioCacheService == null || !audioCacheService.isCached(shownItem.fileUri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            } else
            {
                resetProgress();
                stopBlinking();
                stateStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.STOPPED);
            }
            if(stateStatus != null)
                setStatusText(stateStatus);
        }
        getActivityTitleForAnalytics();
        String parentTitle = ActivityTitles.get(this, parentIndex);
        new StringBuilder("Podcast (").append(parentTitle).append(")");
    }

    /**
     * Looked up lazily because the total-time view is only in some layouts.
     */
    private void setTotalTimeText(String totalTime) {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * The current-time label is also blinkView, the view the blinker hides and shows while
     * playback is paused.
     */
    private void setCurrentTimeText(String timeText) {
        if(blinkView == null)
            blinkView = findViewById(R.id.time_current);
        if(blinkView != null)
            blinkView.setText(timeText);
    }

    /**
     * The entry is visible only when the service is bound, a track is shown, the service holds
     * this playlist and that playlist's current index differs from the shown one, for example
     * shown index 3 while the playlist is at 5. The menu is invalidated only on a change, since
     * invalidation rebuilds it through onPrepareOptionsMenu.
     */
    private void updateGotoTrackItem() {
        if(gotoTrackItem == null)
            return;
        boolean wasVisible = gotoTrackItem.isVisible();
        boolean visible = false;
        if(audioService != null && trackIndex != -1)
        {
            if(hasActivePlaylist())
            {
                boolean onCurrentTrack = false;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if(currentIndex == trackIndex)
                        onCurrentTrack = true;
                }
                visible = !onCurrentTrack;
            }
        }
        if(wasVisible != visible)
        {
            gotoTrackItem.setVisible(visible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets download, cancel and delete visibility from the cache status of the shown file and
     * invalidates the menu once, only if an entry changed. Here isCacheable means cacheable and
     * not cached yet.
     */
    private void updateCacheMenuItems() {
        boolean needsOptionsRefresh = false;
        boolean isCacheable = false;
        if(audioCacheService != null && playlist != null)
        {
            String fileUri = getCurrentFileUri();
            AudioItem audioitem = playlist.getItem(trackIndex);
            if(audioitem != null && audioitem.isCacheable() && !audioCacheService.isCached(fileUri))
                isCacheable = true;
            else
                isCacheable = false;

            if(downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = false;
                if(isCacheable && canDownload(fileUri))
                    visible = true;
                if(wasVisible != visible)
                {
                    downloadItem.setVisible(visible);
                    needsOptionsRefresh = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = false;
                // In this method Cancel shows only while the status is DOWNLOADING; a QUEUED file
                // does not show it here.
                if(isCacheable)
                {
                    boolean downloading = false;
                    if(audioCacheService != null)
                    {
                        CacheItem.Status mStatus = audioCacheService.getStatus(fileUri);
                        if(mStatus == CacheItem.Status.DOWNLOADING)
                            downloading = true;
                    }
                    if(downloading)
                        visible = true;
                }
                if(wasVisible != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    needsOptionsRefresh = true;
                }
            }
            if(deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = false;
                if(audioitem != null && audioitem.isCacheable() && audioCacheService.isCached(getCurrentFileUri()))
                    visible = true;
                if(wasVisible != visible)
                {
                    deleteItem.setVisible(visible);
                    needsOptionsRefresh = true;
                }
            }
        } else
        {
            // Without a cache service or playlist all three entries are hidden; isCacheable is
            // still false on this path, so setVisible(isCacheable) hides the delete entry too.
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needsOptionsRefresh = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needsOptionsRefresh = true;
            }
            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(isCacheable);
                needsOptionsRefresh = true;
            }
        }
        if(needsOptionsRefresh)
            supportInvalidateOptionsMenu();
    }

    /**
     * Sets the bar and the label back to the start, for example after Stopped or when another
     * track plays.
     */
    private void resetProgress() {
        if(seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Always finds the seek bar again, because onStop cleared the field. The displayed position
     * comes from one of two sources: the live service when it is prepared on this track, otherwise
     * the progress saved in the cache for the shown file.
     */
    private void syncPlayerState() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar == null || audioService == null)
            return;
        AudioItem audioitem = null;
        boolean onThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrack == trackIndex;

        // The service's duration replaces the max set from the item's metadata, and a duration of
        // 0 or below shows 0:00 as the total.
        if(audioService.isPrepared() && onThisTrack)
        {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            String currentTime;
            if(position > 0)
            {
                seekBar.setProgress(position);
                currentTime = FormatUtils.formatTime(position);
            } else
            {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
            int duration = audioService.getDuration();
            String totalTime = "0:00";
            if(duration > 0)
                totalTime = FormatUtils.formatTime(duration);
            setTotalTimeText(totalTime);
            // Starts the once-a-second updater only while playing; a paused service keeps the last
            // shown position.
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else
        {
            if(playlist != null)
                audioitem = playlist.getItem(trackIndex);
            if(audioCacheService != null && audioitem != null)
            {
                int progress = audioCacheService.getProgress(audioitem.fileUri);
                String currentTime;
                if(progress > 0)
                {
                    seekBar.setProgress(progress);
                    currentTime = FormatUtils.formatTime(progress);
                } else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
            } else
            {
                seekBar.setProgress(0);
            }
        }
        // The listener is replaced on every call. Only user drags act: they seek the service when
        // it is on this track and always store the new position, so a drag on an episode that is
        // not playing becomes its start point for playWithMode.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser || audioService == null)
                    return;
                boolean sameTrack = false;
                if(playlist != null)
                    sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                sameTrack = sameTrack && audioService.currentTrack == trackIndex;

                if(sameTrack)
                    audioService.seekTo(progress);
                setCurrentTimeText(FormatUtils.formatTime(progress));
                if(audioCacheService != null)
                    audioCacheService.setProgress(getCurrentFileUri(), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The pause button shows only while the service plays this very track; playback of another
        // track leaves play visible.
        updatePlayPauseButtons(audioService.isPlaying() && onThisTrack);
    }

    /**
     * The binder wraps the service in serviceRef; when get() returns null only the bound flag is
     * set. The shared audio_cache.dat is selected before this podcast's own cache file is merged
     * into it, the same order onStart uses when the binding already exists.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Podcast33064_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast33064_Episode.this.audioCacheBound = true;
            if (Podcast33064_Episode.this.audioCacheService != null) {
                Podcast33064_Episode.this.audioCacheService.selectFile("audio_cache.dat");
                Podcast33064_Episode.this.audioCacheService.loadAndMerge("Podcast33064_cache.dat");
                if (Podcast33064_Episode.this.playlist != null) {
                    AudioItem item = Podcast33064_Episode.this.playlist.getItem(Podcast33064_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast33064_Episode.this.updateCacheStatus(item.fileUri);
                        boolean audioReset = false;
                        if (Podcast33064_Episode.this.audioService != null) {
                            boolean samePlaylist = Podcast33064_Episode.this.playlist.isSamePlaylist(Podcast33064_Episode.this.audioService.getPlaylist());
                            // When the audio service is on this track its live position is shown
                            // by syncPlayerState, so the saved value is not applied over it.
                            audioReset = samePlaylist && Podcast33064_Episode.this.audioService.currentTrack == Podcast33064_Episode.this.trackIndex;
                        }

                        if (!audioReset) {
                            Podcast33064_Episode.this.restoreSavedProgress(item.fileUri);
                        }
                    }

                    Podcast33064_Episode.this.updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast33064_Episode.this.audioCacheBound = false;
            Podcast33064_Episode.this.audioCacheService = null;
        }
    };
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder may hand back a cleared reference. In that case the bound flag stays
            // false and nothing else runs; onStop still unbinds the pending connection.
            Podcast33064_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (Podcast33064_Episode.this.audioService == null) {
                return;
            }

            Podcast33064_Episode.this.audioServiceBound = true;
            Podcast33064_Episode.this.syncPlayerState();

            // Matching playlists: the service's instance is adopted, so both share the current
            // index and state. Different playlists: the service's list is replaced only when it is
            // not preparing, playing or paused, so playback started elsewhere keeps running.
            if (Podcast33064_Episode.this.playlist != null) {
                Playlist audioPlaylist = Podcast33064_Episode.this.audioService.getPlaylist();
                if(audioPlaylist != null && audioPlaylist.getSize() != 0) {
                    if (Podcast33064_Episode.this.playlist.isSamePlaylist(audioPlaylist)) {
                        Podcast33064_Episode.this.playlist = audioPlaylist;
                    } else {
                        AudioService.State state = audioPlaylist.playbackState;
                        if (!(state == AudioService.State.Preparing || state == AudioService.State.Playing || state == AudioService.State.Paused)) {
                            Podcast33064_Episode.this.audioService.setPlaylist(Podcast33064_Episode.this.playlist);
                            Podcast33064_Episode.this.audioService.playerType = 2;
                        }
                    }
                } else {
                    // A service with no playlist or an empty one simply takes this screen's list
                    // and player type 2.
                    Podcast33064_Episode.this.audioService.setPlaylist(Podcast33064_Episode.this.playlist);
                    Podcast33064_Episode.this.audioService.playerType = 2;
                }

                // Menu entries depend on the service, so they are rebuilt now that it is bound.
                Podcast33064_Episode.this.supportInvalidateOptionsMenu();

                // If the service was already paused on the shown item when this screen attached,
                // the time label starts blinking at once instead of waiting for a state broadcast.
                if (Podcast33064_Episode.this.audioService != null && Podcast33064_Episode.this.playlist.getCurrentIndex() == Podcast33064_Episode.this.trackIndex) {
                    AudioService.State currentState = Podcast33064_Episode.this.audioService.state;
                    if (currentState == AudioService.State.Paused) {
                        AudioItem playlistItem = Podcast33064_Episode.this.playlist.getCurrentItem();
                        if (playlistItem != null && playlistItem.isSameItem(Podcast33064_Episode.this.audioService.getCurrentItem())) {
                            Podcast33064_Episode.this.startBlinking();
                        }

                    }
                }
            } else {
                // No playlist yet: the service's list is adopted when its player type is 2 and its
                // recorded class name equals this activity's class name or contains
                // classNameFragment; its current item is then shown.
                Playlist audioPlaylist = Podcast33064_Episode.this.audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.getSize() > 0 && Podcast33064_Episode.this.audioService.getPlayerType() == 2) {
                    String className = Podcast33064_Episode.this.getClass().getName();
                    if (className.equals(audioPlaylist.className) || className.contains(audioPlaylist.classNameFragment)) {
                        Podcast33064_Episode.this.playlist = audioPlaylist;
                        Podcast33064_Episode.this.showTrack(Podcast33064_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the fields are cleared; the receivers stay registered and the screen keeps its
            // last display until the next bind.
            Podcast33064_Episode.this.audioServiceBound = false;
            Podcast33064_Episode.this.audioService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, the same array onCreate searches for
        // parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases 14, 15 and 11 with an
     * item found break to the call after the switch; the other cases return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            default:
                return super.onContextItemSelected(item);
            case 13:
                if(audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            case 16:
                // pausePlayback repeats the track test, so the pause applies only to the shown
                // track.
                if(isCurrentTrackActive())
                    pausePlayback();
                return true;
            case 17:
                if(hasActivePlaylist())
                    startService(new Intent("com.obrorix.planetmoney.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            // Without a bound cache service the delete goes out as a DELETE intent to
            // AudioCacheService, which also starts the service.
            case 19:
                if(audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else
                {
                    Intent intentDelete = new Intent("com.obrorix.planetmoney.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intentDelete.putExtra("com.obrorix.planetmoney.extra.FROM_URI", getCurrentFileUri());
                    startService(intentDelete);
                }
                return true;
            // false is the autoplay flag, matching the AUTOPLAY extra of the intent fallback
            // below.
            case 12:
                if(audioCacheService != null) {
                    audioCacheService.downloadWithOverwrite(getCurrentFileUri(), false);
                } else {
                    Intent intentDownload = new Intent("com.obrorix.planetmoney.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.obrorix.planetmoney.extra.FROM_URI", getCurrentFileUri());
                    intentDownload.putExtra("com.obrorix.planetmoney.extra.AUTOPLAY", false);
                    startService(intentDownload);
                }
                return true;
            case 14:
                playWithMode(PlayMode.STREAM);
                break;
            case 15:
                playWithMode(playerMode);
                break;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which may differ from the shown one; the seek bar is reset only when that current
            // item is the shown track.
            case 18:
                if(hasActivePlaylist()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null)
                            audioCacheService.setProgress(audioItem.fileUri, 0);
                    }
                    if(getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Builds a PendingIntent that plays this track after the download, with a fresh
            // IdGenerator id. The bound service receives it directly; otherwise it travels in the
            // DOWNLOAD intent with AUTOPLAY set. Without a playlist or item nothing is sent.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        PendingIntent autoplayIntent = Podcast33064.createAutoPlayIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId());

                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);
                        } else
                        {
                            Intent intentDownload = new Intent("com.obrorix.planetmoney.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentDownload.putExtra("com.obrorix.planetmoney.extra.FROM_URI", getCurrentFileUri());
                            intentDownload.putExtra("com.obrorix.planetmoney.extra.AUTOPLAY", true);
                            intentDownload.putExtra("com.obrorix.planetmoney.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intentDownload);
                        }
                        break;
                    }
                }
                return true;
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart uses it to register the receivers and onStop to
        // unregister them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast33064_activity_title);
        // Inflate the playback controls into the music_controls stub
        // so their views exist before we findViewById them below.
        {
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.episode_controls);
                // NO_ID keeps the stub's own id on the inflated view rather than assigning a new one.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null)
                    stub.setVisibility(View.GONE);
            }
        }
        // Both buttons and their container are registered, so a long press on any of them opens
        // the same context menu.
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            registerForContextMenu(buttonsView);

        // Find the position of the parent podcast activity in the class list.
        if(parentIndex == -1)
        {
            int[] arrayIds = {
                R.array.activity_000_classes
            };
            // Only one class array is searched, so the loop body runs once. Each entry is relative
            // to the package: an entry "Podcast33064" at index 2 becomes
            // com.obrorix.planetmoney.Podcast33064 and sets parentIndex to 2; no match leaves it
            // at -1.
            for(int j = 0; j <= 0; j++)
            {
                int arrayId = arrayIds[j];
                String classNames[] = getResources().getStringArray(arrayId);
                String pkgName = getPackageName() + ".";
                int index = 0;
                int count = classNames.length;
                do
                {
                    if(index >= count)
                        break;
                    String childClassName = pkgName + classNames[index];
                    if("com.obrorix.planetmoney.Podcast33064".equals(childClassName))
                    {
                        parentIndex = index;
                        break;
                    }
                    index++;
                } while(true);
            }
        }

        // The saved track wins over the intent. showTrack runs only if a playlist already exists;
        // otherwise onStart shows the saved trackIndex once it has the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Intent path when no saved track was restored: the manager's current playlist is taken
        // and the TRACK_INDEX extra shown.
        if (playlist != null && trackIndex == -1) {
            Intent myIntent = getIntent();

            if (myIntent != null) {
                int trackIndex = myIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33064_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        // The hardware volume keys control the music stream on this screen, even while nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes the tint follow the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyTintColor(-1);
    }

    /**
     * Only the header is set when the cache service or playlist is missing. For a cacheable,
     * uncached item the entries follow the download state; otherwise the item plays directly and
     * Play, Pause and Stop follow the player. Rewind needs a positive seek position and Delete a
     * cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean isCacheable = audioItem != null && audioItem.isCacheable() && !audioCacheService.isCached(getCurrentFileUri());

        if (isCacheable) {
            // Download entries need allowDownload and a status that canDownload accepts, so they
            // vanish while a download is queued or running, and Cancel appears instead.
            if (allowDownload && canDownload(getCurrentFileUri())) {
                addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isDownloadPending(getCurrentFileUri())) {
                addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String fileUri = getCurrentFileUri();
            CacheItem.Status mStatus;
            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean canStream = audioCacheService != null &&
                    (mStatus = audioCacheService.getStatus(fileUri)) != CacheItem.Status.STREAMING &&
                    mStatus != CacheItem.Status.DOWNLOADING &&
                    mStatus != CacheItem.Status.DOWNLOADED &&
                    mStatus != CacheItem.Status.PLAYING &&
                    mStatus != CacheItem.Status.PAUSED;

            if (canStream) {
                addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackActive() && audioService.isPlaying())
                addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
        } else if (audioService == null) {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind uses the cached field, which is null after onStop until a lookup fills it again.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isCached(getCurrentFileUri())) {
            addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete entries so the update methods can
     * toggle them later; they stay null until the menu is first created, and those methods check
     * for that. The share entry is pinned to the toolbar with a share icon. The last call is the
     * three-argument variant from AndromoActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Fills the content ad layout once delayed ads may load.
    @Override
    public void onDelayedAdLoad() {
        // The parent handles its own part first, then the content ad layout is filled.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Reuses this instance for a new episode: the manager's playlist replaces the current one when
     * present, and a TRACK_INDEX of -1 keeps the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast33064_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Share and preferences break out to startActivity with the intent built in their case;
        // every other case returns on its own, so intent is always set when that call is reached.
        switch(item.getItemId())
        {
        default:
            return super.onOptionsItemSelected(item);

        case R.id.goto_current_track:
            if(playlist != null)
            {
                int i = playlist.getCurrentIndex();
                if(i != -1)
                    showTrack(i);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;
        case R.id.cancel_download:
            if(audioCacheService != null)
                audioCacheService.cancelDownload(getCurrentFileUri());
            return true;
        case R.id.stop:
            if(hasActivePlaylist())
                startService(new Intent("com.obrorix.planetmoney.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            return true;
        case R.id.share:
            // Builds "title (author, artist, date) uri" and drops missing parts: author "A" with a
            // date gives "Ep (A, <date>) uri", a date alone gives "Ep (<date>) uri". A date that
            // DateParser cannot read is left out. Without a playlist the activity title is shared
            // instead.
            String message = "";
            String title = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String podcastDate;
                    String podcastAuthor;
                    String podcastArtist;
                    boolean hasAuthor;
                    boolean hasArtist;
                    boolean hasDate;

                    String text = audioItem.title;
                    podcastAuthor = audioItem.author;
                    podcastArtist = audioItem.artist;
                    podcastDate = audioItem.pubDate;

                    hasAuthor = false;
                    if (podcastAuthor != null && podcastAuthor.length() > 0)
                        hasAuthor = true;

                    hasArtist = false;
                    if (podcastArtist != null && podcastArtist.length() > 0)
                        hasArtist = true;

                    hasDate = false;
                    if (podcastDate != null && podcastDate.length() > 0)
                        hasDate = true;

                    if (hasAuthor || hasArtist || hasDate) {
                        Date date;

                        text += " (";
                        if (hasAuthor) {
                            text += podcastAuthor;

                            if (hasArtist)
                                text += ", " + podcastArtist;

                            if (hasDate) {
                                date = DateParser.parse(podcastDate);
                                if (date != null)
                                    text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasArtist) {
                            text += podcastArtist;
                            if (hasDate) {
                                date = DateParser.parse(podcastDate);
                                if (date != null)
                                    text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasDate) {
                            date = DateParser.parse(podcastDate);
                            if (date != null)
                                text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        text += ")";
                    }

                    text += " ";
                    message = text + audioItem.fileUri;
                }
                title = message;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The text is wrapped in the listening_to string and sent as plain text, so the system
            // lets the user pick the receiving app.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            break;
        case R.id.rewind:
            // Same steps as context entry 18: the service seeks to 0, the current item's saved
            // progress is cleared, and the bar resets only for the shown track.
            if(hasActivePlaylist())
            {
                audioService.seekTo(0);
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null)
                        audioCacheService.setProgress(currentItem.fileUri, 0);
                }
                if(getSeekBar() != null && isCurrentTrackActive())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        case R.id.delete:
            // Same delete path as context entry 19, including the intent fallback when the cache
            // service is unbound.
            if(audioCacheService != null)
            {
                audioCacheService.deleteCachedFile(getCurrentFileUri());
            } else
            {
                Intent intentDelete = new Intent("com.obrorix.planetmoney.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intentDelete.putExtra("com.obrorix.planetmoney.extra.FROM_URI", getCurrentFileUri());
                startService(intentDelete);
            }
            return true;
        case R.id.download:
            // Same download path as context entry 12, without autoplay.
            if(audioCacheService != null)
            {
                audioCacheService.downloadWithOverwrite(getCurrentFileUri(), false);
            } else
            {
                Intent intentDownload = new Intent("com.obrorix.planetmoney.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intentDownload.putExtra("com.obrorix.planetmoney.extra.FROM_URI", getCurrentFileUri());
                intentDownload.putExtra("com.obrorix.planetmoney.extra.AUTOPLAY", false);
                startService(intentDownload);
            }
            return true;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Recomputes every toggled entry from scratch each time the menu is prepared. Goto-track needs
     * the service on this playlist and a current index that exists and differs from the shown one.
     * Here Cancel covers QUEUED as well as DOWNLOADING, through isDownloadPending.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoTrackItem != null)
        {
            if(playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else
            {
                gotoTrackItem.setVisible(false);
            }
        }
        if(allowDownload && audioCacheService != null && playlist != null)
        {
            String fileUri = getCurrentFileUri();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean isCacheable = audioitem != null && audioitem.isCacheable() && !audioCacheService.isCached(fileUri);
            if(downloadItem != null)
                downloadItem.setVisible(isCacheable && canDownload(fileUri));
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isCacheable && isDownloadPending(fileUri));
            if(deleteItem != null)
                deleteItem.setVisible(audioitem != null && audioitem.isCacheable() && audioCacheService.isCached(getCurrentFileUri()));
        } else
        {
            if(downloadItem != null)
                downloadItem.setVisible(false);
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if(deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current track index into instance state.
        super.onSaveInstanceState(outState);
        // onCreate reads the index back under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        // Order matters: the playlist and track are shown first, then both services are bound and
        // the receivers registered, and syncPlayerState runs last. Until the connections complete
        // the service fields are null, and the connection callbacks repeat the sync.
        super.onStart();
        if (playlist == null)
            playlist = Podcast33064_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            int trackIndex;

            // A track already shown, for example after a restart, is kept; otherwise the intent's
            // TRACK_INDEX is used, and -1 shows nothing.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent myIntent = getIntent();
                if (myIntent != null) {
                    trackIndex = myIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }
        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag is set before bindService, so a second onStart before the callback does
        // not bind again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioServiceIntent = new Intent("com.obrorix.planetmoney.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.obrorix.planetmoney.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }



        // The cache service is started as well as bound, so it outlives this screen's unbinding in
        // onStop; BIND_IMPORTANT raises its priority. When the binding survived, the cache files
        // are selected and merged again instead.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheServiceIntent = new Intent("com.obrorix.planetmoney.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast33064_cache.dat");
        }

        // Sets up media and download receivers.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrorix.planetmoney.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obrorix.planetmoney.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obrorix.planetmoney.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obrorix.planetmoney.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obrorix.planetmoney.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrorix.planetmoney.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obrorix.planetmoney.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obrorix.planetmoney.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obrorix.planetmoney.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrorix.planetmoney.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obrorix.planetmoney.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.obrorix.planetmoney.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.obrorix.planetmoney.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.obrorix.planetmoney.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.obrorix.planetmoney.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.obrorix.planetmoney.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.obrorix.planetmoney.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Runs before the connections complete; with no audio service it returns early after
        // finding the seek bar.
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved while the service reference is still set; the fields are cleared only
        // afterwards.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinding also runs when only a bind was pending, so a connection still in flight is
        // released too.
        if(audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if(audioCacheBound || audioCacheBinding)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the next start looks the views up again instead of keeping ones from the
        // stopped state.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch of -1 means none; the backgrounds then stay unchanged, but the tint is still
        // applied, and a tint of -1 makes applyTintColor take it from the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(this.swatchColor);

            LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
            if(episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(this.swatchColor);
        }
        applyTintColor(tintColor);
    }

    @Override
    protected void setContentView() {
        // The episode layout holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }


    private final class PauseClickListener implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
            // Pauses only when the service is on the shown track, as pausePlayback checks.
            pausePlayback();
        }
    }

    private final class PlayClickListener implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
            // Plays with the mode loaded from preferences in onStart, which may stream or start a
            // download.
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

}
