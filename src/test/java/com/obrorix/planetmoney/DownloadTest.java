/*
 * Robolectric tests of episode downloads through AudioCacheService, driven from the episode
 * screen's menus and Play button and checked through its status text, the download notification,
 * the public podcasts directory and the cache's own queries. The TestSupport rule supplies the
 * context, the test server and helpers, and await polls until a condition holds. The cases cover a
 * full download, play and delete; download mode; missing storage or network; keeping versus
 * overwriting a copy; a refused content type; cancelling; and the cache files, both merging an
 * older one and recording a download into a file other than the selected one.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public final TestSupport app = new TestSupport();

	/**
	 * Where the copies are expected to land, as the first test asserts.
	 */
	private static File downloads() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
	}

	private static String status(Podcast33064_Episode episode) {
		return TestSupport.text(episode, R.id.status_text);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static AudioCacheService cache() {
		return AndroidHost.service(AudioCacheService.class);
	}

	/**
	 * Waits until the cache service exists, since the tests call cache() directly right
	 * afterwards.
	 */
	private Podcast33064_Episode openEpisode(int row) {
		final Podcast33064_Episode episode = app.openEpisode(row);
		TestSupport.await(() -> cache() != null);
		return episode;
	}

	@Test
	public void downloadsWithProgressPlaysTheCopyAndDeletesIt() {
		// The slow feed path keeps the transfer running long enough to watch its progress.
		app.setFeedPath("slow/");
		final Podcast33064_Episode episode = openEpisode(0);
		// The cache is keyed by the episode's file address.
		final String key = Podcast33064_PlaylistManager.getCurrentPlaylist().getItem(0).fileUri;
		shadowOf(episode).clickMenuItem(R.id.download);
		// Waits for a progress text past 2 MB, then checks its form: MB done of a 4.80 MB total,
		// the rounded size of the 4,800,044-byte file checked below.
		TestSupport.await(() -> status(episode).startsWith("Downloading 2"));
		assertTrue(status(episode).matches("Downloading [\\d.]+ MB of 4\\.80 MB"));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
		assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
		TestSupport.await(() -> status(episode).equals("Downloaded"));
		// The finished copy is in the public podcasts directory, at full length.
		final File copy = new File(cache().getFilePath(key));
		assertEquals(downloads(), copy.getParentFile());
		assertEquals(4_800_044, copy.length());
		final Menu menu = shadowOf(episode).getOptionsMenu();
		assertTrue(menu.findItem(R.id.delete).isVisible());
		// Preparing the menu again must keep Delete visible for a downloaded episode.
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());

		episode.findViewById(R.id.play).performClick();
		TestSupport.await(() -> AndroidHost.service(AudioService.class).isPlaying());
		assertTrue(AndroidHost.service(AudioService.class).isPlayingFromCache());
		shadowOf(episode).clickMenuItem(R.id.stop);

		PlaybackTest.contextMenu(episode, "Delete download");
		TestSupport.await(() -> status(episode).equals("Deleted"));
		// Deleting removes both the file and the cache entry.
		assertFalse(copy.exists());
		assertFalse(cache().isCached(key));
	}

	@Test
	public void playInDownloadModeDownloadsThenPlaysTheCopy() {
		// DOWNLOAD mode, stored under the preference by its PlayMode name.
		PreferenceManager.getDefaultSharedPreferences(app.context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		final Podcast33064_Episode episode = openEpisode(2);
		episode.findViewById(R.id.play).performClick();
		TestSupport.await(() -> status(episode).equals("Downloaded"));
		// The first Play only downloads; the audio service may not have started at all. Play
		// pressed again plays the copy.
		assertTrue(AndroidHost.service(AudioService.class) == null || !AndroidHost.service(AudioService.class).isPlaying());
		episode.findViewById(R.id.play).performClick();
		TestSupport.await(() -> AndroidHost.service(AudioService.class).isPlaying());
		assertTrue(AndroidHost.service(AudioService.class).isPlayingFromCache());
	}

	@Test
	public void withoutStorageOrNetworkPlayDoesNotDownload() {
		PreferenceManager.getDefaultSharedPreferences(app.context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		final Podcast33064_Episode episode = openEpisode(2);
		// Storage is checked first: with it unmounted, Play only shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		episode.findViewById(R.id.play).performClick();
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());

		// Storage is mounted again before the network goes, so the second toast comes from the
		// network check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		episode.findViewById(R.id.play).performClick();
		assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
		// A refused start leaves no cache status and no notification.
		assertEquals(CacheItem.Status.NONE, cache().getStatus(Podcast33064_PlaylistManager.getCurrentPlaylist().getItem(2).fileUri));
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void aCopyIsKeptUnlessAnOverwriteIsAsked() {
		final Podcast33064_Episode episode = openEpisode(2);
		final String key = Podcast33064_PlaylistManager.getCurrentPlaylist().getItem(2).fileUri;
		PlaybackTest.contextMenu(episode, "Download");
		TestSupport.await(() -> status(episode).equals("Downloaded"));
		final File copy = new File(cache().getFilePath(key));
		// With overwrite off, the call returns true while the existing copy is kept and no
		// download notification appears.
		assertTrue(cache().downloadFile(key, false, false, null));
		assertTrue(copy.exists());
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

		// An overwrite deletes the old copy and downloads a new one under a different path.
		assertTrue(cache().downloadWithOverwrite(key, false));
		TestSupport.await(() -> !copy.exists() && cache().isCached(key));
		assertNotEquals(copy.getPath(), cache().getFilePath(key));
		assertTrue(new File(cache().getFilePath(key)).exists());
	}

	@Test
	public void aRefusedDownloadIsReportedWithItsAddressAndMessage() {
		openEpisode(2);
		final List<Intent> errors = app.record("com.obrorix.planetmoney.AudioCache.broadcast.ERROR");
		// An address outside the feed whose reply the cache refuses by its content type; the ERROR
		// broadcast carries the address and the message, and the status becomes ERROR.
		final String key = app.server.baseUrl() + "html/episode.wav";
		assertTrue(cache().downloadWithOverwrite(key, false));
		TestSupport.await(() -> errors.size() == 1);
		assertEquals(key, errors.get(0).getStringExtra("com.obrorix.planetmoney.extra.FROM_URI"));
		assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra("com.obrorix.planetmoney.extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, cache().getStatus(key));
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void aCancelledDownloadLeavesNoCopy() {
		app.setFeedPath("slow/");
		final Podcast33064_Episode episode = openEpisode(0);
		PlaybackTest.contextMenu(episode, "Download");
		// Waits for the bare Downloading text, a running transfer with no progress shown yet, then
		// cancels.
		TestSupport.await(() -> status(episode).equals("Downloading"));
		shadowOf(episode).clickMenuItem(R.id.cancel_download);
		TestSupport.await(() -> status(episode).equals("Cancelled"));
		// The transfer stops at its next progress report and removes what it wrote.
		TestSupport.await(() -> downloads().list().length == 0);
		assertEquals("Cancelled", status(episode));
	}

	@Test
	public void theCacheIsSavedLoadedBackAndAnOldCacheFileIsMerged() throws IOException {
		// An older per-podcast cache file that names one downloaded copy, written before the
		// service starts.
		final String oldKey = app.server.baseUrl() + "audio/old-1.wav";
		final File oldCopy = new File(downloads(), "old-1.wav");
		downloads().mkdirs();
		assertTrue(oldCopy.createNewFile());
		final AudioCacheMap old = new AudioCacheMap(null);
		old.setFileName(oldKey, oldCopy.getName());
		old.setDownloaded(oldKey, true);
		try (DataOutputStream out = new DataOutputStream(app.context.openFileOutput("Podcast33064_cache.dat", Context.MODE_PRIVATE))) {
			old.write(out);
		}
		final Podcast33064_Episode episode = openEpisode(2);
		TestSupport.await(() -> cache().isCached(oldKey));
		// Once merged into the cache, the old file is removed.
		assertFalse(app.context.getFileStreamPath("Podcast33064_cache.dat").exists());

		final String key = Podcast33064_PlaylistManager.getCurrentPlaylist().getItem(2).fileUri;
		PlaybackTest.contextMenu(episode, "Download");
		TestSupport.await(() -> status(episode).equals("Downloaded"));
		episode.finish();
		final Intent start = new Intent("com.obrorix.planetmoney.AudioCache.action.START", null, app.context, AudioCacheService.class);
		app.context.stopService(start);
		// The test expects audio_cache.dat to exist once the service has stopped and gone.
		TestSupport.await(() -> cache() == null && app.context.getFileStreamPath("audio_cache.dat").exists());

		// A new process: the cache comes back from audio_cache.dat.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		app.context.startService(start);
		AndroidHost.idle();
		// Points the restarted service at the shared file; both the new download and the merged
		// one must be back.
		cache().selectFile("audio_cache.dat");
		TestSupport.await(() -> cache().isCached(key) && cache().isCached(oldKey));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
		app.setFeedPath("slow/");
		final Podcast33064_Episode episode = openEpisode(2);
		final String key = Podcast33064_PlaylistManager.getCurrentPlaylist().getItem(2).fileUri;
		final List<Intent> saved = app.record("com.obrorix.planetmoney.AudioCacheUpdater.broadcast.SAVED");
		// The download starts under the current file, and the service switches to other_cache.dat
		// while it runs.
		cache().downloadWithOverwrite(key, false);
		cache().selectFile("other_cache.dat");
		// The updater's SAVED broadcast marks the record in audio_cache.dat: the key is there as
		// DOWNLOADED with its copy on disk, while the now-selected map lacks it.
		TestSupport.await(() -> saved.size() == 1);
		final AudioCacheMap recorded = AudioCacheLoader.read(app.context, "audio_cache.dat");
		assertTrue(recorded.isCached(key));
		assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(key));
		assertTrue(new File(recorded.getFilePath(key)).exists());
		assertFalse(cache().isCached(key));
	}
}
