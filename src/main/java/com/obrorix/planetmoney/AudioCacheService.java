/*
 * Keeps the audio cache map for the selected cache file in memory and coordinates separate
 * services that download, save, load and update cache files, talking to them through local
 * broadcasts. Public calls and start-command actions queue downloads, cancels and deletes. The
 * downloader's result broadcasts then change item statuses, keep the set of pending keys and a
 * count of active downloads, and drive one foreground progress notification. When that count falls
 * back to zero, the service saves the map if any status changed since the last save, then leaves
 * the foreground. A static registry of maps keyed by file name holds the map being saved and is
 * where loaded or merged maps are looked up.
 */
package com.obrorix.planetmoney;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating to the map in cache, and falls back to neutral values
 * (NONE, -1, an empty path, false, CacheItem.empty()) whenever cache is null, as it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The same id is used to create the channel in onCreate and to build every notification, so
     * the two must stay equal or notifications on Android 8+ have no channel.
     */
    private final static String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * Preferences file holding the "notfound_<filename>" flags that markNotFound writes and
     * loadAndMerge reads.
     */
    private final static String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Static, so it is shared by every instance and outlives onDestroy. It is created lazily on
     * the first registerMap call, so findMap returns null until then. ConcurrentHashMap rejects
     * null values, which is why registerMap turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * With a running instance it saves directly. Otherwise it sends SAVE_CACHE without a FILENAME,
     * so onStartCommand falls back to currentFile and, because ONLY_IF_CHANGED is true, saves only
     * when isSaveNeeded reports a change. A null context does nothing.
     */
    static void saveCache(final Context context, final AudioCacheService service) {
        if (context == null) {
            return;
        }

        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent intent = new Intent(
                    "com.obrorix.planetmoney.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.obrorix.planetmoney.extra.ONLY_IF_CHANGED", true);

            context.startService(intent);
        }
    }

    /**
     * An empty or null filename is ignored, a null map removes the entry and any other map
     * replaces the previous one. startSave registers the map before each save, and switchCache
     * registers each new empty map.
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Name of the file whose map is in cache; "" means no file is selected yet. It is sent with
     * every download as AUDIO_CACHE_FILENAME, and the downloader receiver compares it with that
     * extra to decide whether a broadcast is "focused".
     */
    private String currentFile = "";
    /**
     * File with a save in flight; startSave ignores a second request for the same name until the
     * saver reports SAVED, CANCELLED or ERROR, each of which clears it.
     */
    private String saveFileName;
    /**
     * File with a plain load in flight; loadFile ignores a repeat request for it, and the loader's
     * LOADED, CANCELLED, FILE_NOT_FOUND and ERROR results for that name clear it.
     */
    private String loadFileName;
    /**
     * File to load once the save in flight finishes; each saver outcome loads it and then clears
     * it, and loadFile clears it when it loads that same name first.
     */
    private String nextFileName = "";

    /**
     * Attached to every map this service adopts. A successful delete broadcasts DELETED; a failed
     * one broadcasts ERROR with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key, final String path,
                                         final boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                final String error = getString(R.string.unable_to_delete_file, path);

                broadcastErrorMessage(key, error);
            }
        }
    };

    /**
     * Map of the current file. switchCache and the merge-and-delete path replace it, onDestroy
     * sets it to null, and each accessor below checks for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Together these make the dirty flag read by isSaveNeeded. Each status change and each load
     * raises lastRequestTime, and a SAVED result for the current save raises lastSavedTime.
     * Example: a change at 1000 ms after a save at 900 ms makes a save needed; a SAVED at 1200 ms
     * clears the need until the next change.
     */
    private long lastRequestTime;
    private long lastSavedTime;

    private NotificationManager notificationManager;

    /**
     * Keys of downloads this service started or saw DOWNLOADING for. The set is made lazily and
     * set back to null each time its last key is removed, so every reader must handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads holding the service in the foreground. It is raised in downloadFile, lowered by
     * each completion event for a focused or pending key, and clamped at zero so extra completions
     * cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * Installed on every adopted map. Each status change marks the cache dirty for saving,
     * broadcasts STATUS_CHANGE and is passed on to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastRequestTime = System.currentTimeMillis();

            broadcastStatus(key, status);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private StatusListener externalListener;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and sets the field back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Built once and reused, so the start notification and later progress updates share the same
     * title, channel and flags and only their text and progress change.
     */
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService() {
        super();
    }

    /**
     * Each branch needs a non-empty FROM_URI key and acts only when the download is focused or the
     * current map already has that key, so downloads started for another file are still tracked if
     * the key is shared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String mainKey = intent.getStringExtra("com.obrorix.planetmoney.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same file was selected; after
            // selectFile moves to another file, the old file's downloads become unfocused.
            final boolean focused = mainKey != null && mainKey.equals(currentFile);

            // This branch does not return, so control runs on through the other action checks,
            // none of which match.
            if ("com.obrorix.planetmoney.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (focused || cache.hasItem(key))) {
                    final String path = intent.getStringExtra("com.obrorix.planetmoney.extra.TO_PATH");

                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // If downloadFile started this key it is already pending, and the ArraySet
                    // keeps a single copy.
                    addPending(key);

                    broadcastDownloading(key, path);
                }
            }

            if ("com.obrorix.planetmoney.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (focused || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.obrorix.planetmoney.extra.TO_PATH");

                        // Both flags change before the autoplay intent and the DOWNLOADED
                        // broadcast go out, so anything reacting to those sees the item already
                        // marked downloaded.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent is sent only when AUTOPLAY is true and the intent is
                        // present; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.obrorix.planetmoney.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.obrorix.planetmoney.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the key leaves pendingDownloads, because after removal
                        // isPending(key) would return false and the counter would not drop.
                        boolean decrementActive = focused || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: with two active downloads, the first DOWNLOADED lowers the
                        // count to 1 and nothing else happens; the second lowers it to 0, saves
                        // the map if it changed, and stopForeground(true) removes the progress
                        // notification.
                        if (decrementActive) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so the updater records it there
                    if (!focused) {
                        // This branch runs even when the current map also had the key and was
                        // updated above. The updater intent copies all the original extras,
                        // including autoplay, and then sets the file name, key and path
                        // explicitly.
                        final String path = intent.getStringExtra("com.obrorix.planetmoney.extra.TO_PATH");

                        if ((mainKey != null) && !mainKey.isEmpty() && (path != null) && !path.isEmpty()) {
                            final Intent updaterIntent = new Intent(
                                    "com.obrorix.planetmoney.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.obrorix.planetmoney.extra.AUDIO_CACHE_FILENAME", mainKey);
                            updaterIntent.putExtra("com.obrorix.planetmoney.extra.KEY", key);
                            updaterIntent.putExtra("com.obrorix.planetmoney.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

                return;
            }

            // Example of the title: "/data/cache/ep12.mp3" gives "ep12.mp3", a path using
            // backslashes is split on the last '\\', and a bare "ep12.mp3" is used unchanged. Both
            // byte counts default to 0 when missing.
            if ("com.obrorix.planetmoney.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (focused || cache.hasItem(key)) {
                        final long progress = intent.getLongExtra("com.obrorix.planetmoney.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.obrorix.planetmoney.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.obrorix.planetmoney.extra.TO_PATH");

                        String title = "";

                        if (path != null) {
                            int i = path.lastIndexOf('/');

                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }

                            if (i >= 0) {
                                title = path.substring(i + 1);
                            } else {
                                title = path;
                            }
                        }

                        final Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) max, (int) progress, false)
                                .build();

                        // Posts under the same id that startForeground used, so it replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            // The status becomes CANCELLED for any matching key, but pending and counter
            // bookkeeping happens only for focused or pending keys, like DOWNLOADED.
            if ("com.obrorix.planetmoney.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (focused || cache.hasItem(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);

                        if (focused || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }

                return;
            }

            // A non-empty downloader message is passed on with its key; otherwise broadcastError
            // sends a generic ERROR without a message or key.
            if ("com.obrorix.planetmoney.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (focused || cache.hasItem(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        final String error = intent.getStringExtra("com.obrorix.planetmoney.extra.ERROR_MESSAGE");

                        if (error != null && error.length() > 0) {
                            final Intent errorIntent = new Intent();

                            errorIntent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.ERROR");

                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.obrorix.planetmoney.extra.FROM_URI", key);
                            errorIntent.putExtra("com.obrorix.planetmoney.extra.ERROR_MESSAGE", error);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (focused || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the save in flight, so results for other file names are ignored.
     * Every outcome clears saveFileName, which lets a new save of that file start, and then loads
     * nextFileName if one is set. Only SAVED marks the cache as saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.obrorix.planetmoney.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");

                if ((filename != null) && filename.equals(saveFileName)) {
                    lastSavedTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    saveFileName = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);

                        nextFileName = "";
                    }
                }

                return;
            }

            if ("com.obrorix.planetmoney.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");

                if ((filename != null) && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);

                    saveFileName = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);

                        nextFileName = "";
                    }
                }

                return;
            }

            if ("com.obrorix.planetmoney.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");

                if ((filename != null) && filename.equals(saveFileName)) {
                    broadcastError();

                    saveFileName = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadFile(nextFileName);

                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result with MERGE_AND_DELETE comes from loadAndMerge and folds another file into
     * the current cache. Without that flag it finishes a plain load and is honoured only for the
     * current file, so a load that completes after the user moved to another file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.obrorix.planetmoney.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    final boolean flMergeAndDelete = intent.getBooleanExtra("com.obrorix.planetmoney.extra.MERGE_AND_DELETE", false);

                    if (flMergeAndDelete) {
                        // Merge the loaded map into the current cache, then drop its file
                        if (!filename.equals(currentFile)) {
                            // Takes the map registered under the loaded file name; without one the
                            // result is dropped. The current cache's items are merged into that
                            // map, which then becomes cache and is registered under currentFile.
                            final AudioCacheMap map = findMap(filename);
                            if (map == null) {
                                return;
                            }

                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;

                            if ((map != cache) && (cache != null)) {
                                map.merge(cache);
                            }

                            cache = map;

                            registerMap(currentFile, cache);

                            // The source file is deleted in the background with a callback that
                            // ignores the outcome. It is then flagged as not found and removed
                            // from the registry, so later loadAndMerge calls skip it.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if (file.exists()) {
                                final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                    }
                                });

                                deleter.execute(path);
                            }

                            markNotFound(AudioCacheService.this, filename);

                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            lastRequestTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With flMerge true, switchCache adopts the map now registered under the
                        // file name and merges any items gathered in memory during the load into
                        // it; if that map is already cache, nothing is merged.
                        switchCache(filename, true);

                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }

                        lastRequestTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadFileName = "";
                    }
                }

                return;
            }

            // Only the plain load in flight is reported; merge loads never set loadFileName, so
            // their cancellation is silent.
            if ("com.obrorix.planetmoney.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");

                if ((filename != null) && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);

                    loadFileName = "";
                }

                return;
            }

            // A missing merge source is flagged so loadAndMerge stops asking for it; a missing
            // plain load is reported as an error.
            if ("com.obrorix.planetmoney.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");
                final boolean flMergeAndDelete = intent.getBooleanExtra("com.obrorix.planetmoney.extra.MERGE_AND_DELETE", false);

                if (flMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadFileName)) {
                    broadcastError();

                    loadFileName = "";
                }

                return;
            }

            // Errors while merging are silent; only the plain load in flight produces an ERROR
            // broadcast.
            if ("com.obrorix.planetmoney.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");
                final boolean flMergeAndDelete = intent.getBooleanExtra("com.obrorix.planetmoney.extra.MERGE_AND_DELETE", false);

                if (!flMergeAndDelete && (filename != null) && filename.equals(loadFileName)) {
                    broadcastError();

                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater that the downloader receiver starts for unfocused
     * downloads. Each result for a pending key removes it and lowers the active count, with the
     * same save-and-stop step at zero; a non-pending key still gets a DOWNLOADED broadcast on
     * success but changes no count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.obrorix.planetmoney.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obrorix.planetmoney.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.obrorix.planetmoney.extra.PATH");

                    if (intent.getBooleanExtra("com.obrorix.planetmoney.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.obrorix.planetmoney.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // isPending is true only when pendingDownloads is non-null, so this remove
                    // cannot hit null.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

                return;
            }

            if ("com.obrorix.planetmoney.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obrorix.planetmoney.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.obrorix.planetmoney.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obrorix.planetmoney.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * startSave ignores an empty name, so nothing is saved while no file is selected even when a
     * change is recorded.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Static so it can run with any context; apply() writes the flag in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Returns early when the same file is already being saved. Otherwise the map is registered
     * under the name before the saver starts, so findMap(filename) returns it from then on, and
     * the saver is started as a foreground service.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0) || (map == null)) {
            return;
        }

        if (filename.equals(saveFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        registerMap(filename, map);

        intent.putExtra("com.obrorix.planetmoney.extra.FILENAME", filename);

        saveFileName = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Repeat requests for the load in flight are ignored. The loader reports back through
     * AudioCacheLoaderReceiver, which matches on loadFileName or currentFile.
     */
    private void loadFile(final String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if (filename.equals(this.loadFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.obrorix.planetmoney.extra.FILENAME", filename);

        this.loadFileName = filename;

        startService(intent);

        if (filename.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * If a map is already registered for the file, it is adopted with this service's listeners
     * and, when flMerge is set, the current cache's items are merged into it. If none is
     * registered, an empty map takes over at once, is registered, and the loader is asked to fill
     * it; the later LOADED result runs switchCache again with flMerge true.
     */
    private void switchCache(final String filename, final boolean flMerge) {
        final AudioCacheMap map = findMap(filename);

        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (flMerge && (cache != null) && (map != cache)) {
                map.merge(cache);
            }
            cache = map;
        }

        // Set last, but before any loader result can be delivered, so the LOADED handler sees the
        // new name when it compares with currentFile.
        currentFile = filename;
    }

    /**
     * A strict comparison: a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean isSaveNeeded() {
        return (lastRequestTime > lastSavedTime);
    }

    /**
     * A low-priority, ongoing download notification that alerts only once, so frequent progress
     * updates do not sound or vibrate again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return (notificationBuilder);
    }

    /**
     * Returns null for an empty or null name and before the registry exists.
     */
    public static AudioCacheMap findMap(final String filename) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null)) {
            return (null);
        }

        return (cacheMaps.get(filename));
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        if (cache != null) {
            return (cache.getStatus(key));
        }

        return (CacheItem.Status.NONE);
    }

    /**
     * -1 means there is no cache to ask.
     */
    @Override
    public final int getProgress(String key) {
        if (cache != null) {
            return (cache.getProgress(key));
        }

        return (-1);
    }

    /**
     * Overwrite skips the already-in-cache check in downloadFile; no autoplay intent is attached.
     */
    public final boolean downloadWithOverwrite(final String key, final boolean flAutoplay) {
        return (downloadFile(key, true, flAutoplay, null));
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Checks run in order: a pending key returns true without starting a second download; a
     * missing cache or empty key returns false. Without overwrite, a cached item whose file still
     * exists is marked READY, reported as ALREADY_IN_CACHE and returns true, while a cached item
     * whose file is gone is downloaded again. With no network it returns false before any state
     * changes.
     */
    public final boolean downloadFile(final String key, final boolean flOverwrite, final boolean flAutoplay, final PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return (true);
        }

        if (cache == null || key == null || key.length() <= 0) {
            return (false);
        }

        if (!flOverwrite && cache.isCached(key)) {
            final String path = cache.getFilePath(key);

            if (new File(path).exists()) {
                cache.setStatus(key, CacheItem.Status.READY);

                broadcastAlreadyInCache(key, path);

                return (true);
            }
        }

        if (!NetworkChecker.isAvailable()) {
            return (false);
        }

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter is raised and the service promoted to foreground only for a download that
        // starts, as only its downloaded, cancelled or error broadcast lowers it again.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        // The file name is generated and stored before TO_PATH is read from getFilePath, so the
        // path sent to the downloader uses the new name; the directory is created first.
        cache.setStatus(key, CacheItem.Status.QUEUED);

        new File(cache.getDirectory()).mkdirs();

        String fileName = cache.createFileName(key);

        cache.setFileName(key, fileName);

        final Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.obrorix.planetmoney.extra.FROM_URI", key);
        intent.putExtra("com.obrorix.planetmoney.extra.TO_PATH", cache.getFilePath(key));
        intent.putExtra("com.obrorix.planetmoney.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.obrorix.planetmoney.extra.AUTOPLAY", flAutoplay);
        // Lets the downloader receiver tell whether later broadcasts for this key belong to the
        // file selected at that time.
        intent.putExtra("com.obrorix.planetmoney.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.obrorix.planetmoney.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("com.obrorix.planetmoney.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.obrorix.planetmoney.extra.OVERWRITE", false);

        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

        unacceptableMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.obrorix.planetmoney.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // From here until a DOWNLOADED, CANCELLED or ERROR event removes the key, repeat calls for
        // it return true at the top.
        addPending(key);

        return (true);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status and counter change later, when
     * the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String key) {
        if ((cache == null) || (key == null) || (key.length() <= 0)) {
            return;
        }

        final CacheItem.Status status = cache.getStatus(key);

        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            final Intent intent = new Intent(
                    "com.obrorix.planetmoney.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class
                    );

            intent.putExtra("com.obrorix.planetmoney.extra.FROM_URI", key);
            intent.putExtra("com.obrorix.planetmoney.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.obrorix.planetmoney.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(intent);
        }
    }

    /**
     * Returns false unless the cache exists, the key is non-empty, the network is available and
     * the item is cached. If the file exists it is deleted in the background, and the callback
     * resets the item to not downloaded and READY and broadcasts DELETED, or broadcasts an error.
     * If the file is already gone, the item is reset at once without a broadcast. Every other
     * outcome returns true, including an empty path that changes nothing.
     */
    public final boolean deleteCachedFile(String key) {
        if ((cache == null) || (key == null) || (key.length() <= 0) || !NetworkChecker.isAvailable() || !cache.isCached(key))
            return (false);

        final String path = cache.getFilePath(key);

        if ((path != null) && (path.length() > 0)) {
            if (new File(path).exists()) {
                final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (deleted) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);

                            broadcastDeleted(key, path);
                        } else {
                            final String error = getString(R.string.unable_to_delete_file, path);

                            broadcastErrorMessage(key, error);
                        }
                    }
                });

                deleter.execute(
                        path
                        );

                return (true);
            }

            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.Status.READY);
        }

        return (true);
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return (cache.getItem(key));
        }

        return (CacheItem.empty());
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return (cache.hasItem(key));
        }

        return (false);
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return (cache.isCached(key));
        }

        return (false);
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return (cache.getFilePath(key));
        }

        return ("");
    }

    public final void setDownloaded(String key, boolean flDownloaded) {
        if (cache != null) {
            cache.setDownloaded(key, flDownloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Selecting the current file does nothing. If a file is already selected, its map is
     * registered and saved, then the new file is switched to without merging. If none is selected
     * yet, the switch merges, so items gathered before any file was chosen carry over. A null
     * cache also switches without merging.
     */
    public final void selectFile(final String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }

            if ((currentFile != null) && (currentFile.length() > 0)) {
                registerMap(currentFile, cache);

                saveFile(currentFile);
            } else {
                switchCache(filename, true);

                return;
            }
        }

        switchCache(filename, false);
    }

    private void saveFile(final String filename) {
        startSave(filename, cache);
    }

    /**
     * Skipped for files flagged as not found and for the current file. The loader is asked with
     * MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges the result into cache and deletes the
     * source. loadFileName is not set, so this does not block or count as a plain load.
     */
    public final void loadAndMerge(final String filename) {
        if (filename.length() > 0) {
            boolean markedAsNotFound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

                if (prefs != null) {
                    markedAsNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!markedAsNotFound) {
                if (!filename.equals(currentFile)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.obrorix.planetmoney.extra.FILENAME", filename);
                    intent.putExtra("com.obrorix.planetmoney.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(final String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT and sends only within the app through
     * LocalBroadcastManager; receivers that filter on that category get them.
     */
    final void broadcastDownloading(final String key, final String path) {
        Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.DOWNLOADING");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.FROM_URI", key);
        intent.putExtra("com.obrorix.planetmoney.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.FROM_URI", key);
        intent.putExtra("com.obrorix.planetmoney.extra.TO_PATH", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.ALREADY_IN_CACHE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.FROM_URI", key);
        intent.putExtra("com.obrorix.planetmoney.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.FROM_URI", key);
        intent.putExtra("com.obrorix.planetmoney.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.SAVED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other helpers, the key travels in the FILE extra and the status as its enum name;
     * status must be non-null for name() to work.
     */
    final void broadcastStatus(final String key, CacheItem.Status status) {
        Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.STATUS_CHANGE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.STATUS", status.name());
        intent.putExtra("com.obrorix.planetmoney.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.obrorix.planetmoney.extra.FROM_URI", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message or key; FILE is set to an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.obrorix.planetmoney.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.obrorix.planetmoney.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder that wraps this instance, giving clients direct access to the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return (new AudioCacheLocalBinder<>(this));
    }

    /**
     * Returning true makes Android call onRebind for clients that bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return (true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 (API 26); on older versions the channel
        // id passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                    );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; this also replaces the EMPTY sentinel, so the
        // status listener is never attached to the shared empty map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.obrorix.planetmoney.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obrorix.planetmoney.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obrorix.planetmoney.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obrorix.planetmoney.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obrorix.planetmoney.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.obrorix.planetmoney.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obrorix.planetmoney.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obrorix.planetmoney.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // In-flight save and load names are cleared on registration so nothing left from
                // an earlier state blocks the first request.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.obrorix.planetmoney.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obrorix.planetmoney.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obrorix.planetmoney.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obrorix.planetmoney.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.obrorix.planetmoney.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obrorix.planetmoney.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obrorix.planetmoney.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Every action returns START_NOT_STICKY, so Android does not restart the service after killing
     * it. START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE use
     * currentFile when FILENAME is missing or empty, and SAVE_CACHE saves regardless of changes
     * unless ONLY_IF_CHANGED is set.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.obrorix.planetmoney.AudioCache.action.START")) {
            return (START_NOT_STICKY);
        }

        if (action.equals("com.obrorix.planetmoney.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");

            if ((filename == null) || (filename.length() <= 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }

            final boolean flOnlyIfChanged = intent.getBooleanExtra("com.obrorix.planetmoney.extra.ONLY_IF_CHANGED", false);

            if (!flOnlyIfChanged || isSaveNeeded()) {
                saveFile(filename);
            }

            return (START_NOT_STICKY);
        }

        if (action.equals("com.obrorix.planetmoney.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obrorix.planetmoney.extra.FILENAME");

            if ((filename == null) || (filename.length() <= 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }

            loadFile(filename);

            return (START_NOT_STICKY);
        }

        if (action.equals("com.obrorix.planetmoney.AudioCache.action.SET_ITEM")) {
            return (START_NOT_STICKY);
        }

        if (action.equals("com.obrorix.planetmoney.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");
            boolean flOverwrite = intent.getBooleanExtra("com.obrorix.planetmoney.extra.OVERWRITE", false);
            boolean flAutoplay = intent.getBooleanExtra("com.obrorix.planetmoney.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.obrorix.planetmoney.extra.AUTOPLAY_INTENT");

            downloadFile(key, flOverwrite, flAutoplay, autoPlayIntent);

            return (START_NOT_STICKY);
        }

        if (action.equals("com.obrorix.planetmoney.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.obrorix.planetmoney.extra.FROM_URI");

            deleteCachedFile(key);

            return (START_NOT_STICKY);
        }

        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no result broadcast arrives during teardown. The save
     * runs while cache still holds the map, because startSave needs it and registers it in the
     * static registry, where it outlives this instance. Detaching the listeners and nulling cache
     * makes every accessor return its fallback value.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saveFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }
}
