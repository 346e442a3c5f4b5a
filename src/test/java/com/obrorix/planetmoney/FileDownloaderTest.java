/*
 * Tests of FileDownloader as a started service: requests and cancels are intents whose extras
 * carry the EXTRA prefix, and answers arrive as local broadcasts named under PREFIX. request
 * builds a download of a feed-server path into one cache file, and cancel builds the matching
 * cancel for an address and timestamp. download registers for the three ending broadcasts, starts
 * the service and returns the first of them. The cases cover keeping or overwriting an existing
 * target, a refused content type, an HTTP error, missing parameters, and which cancel stops a
 * running download.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String PREFIX = "com.obrorix.planetmoney.FileDownloader.broadcast.";
	private static final String EXTRA = "com.obrorix.planetmoney.extra.";

	@Rule
	public final TestSupport app = new TestSupport();
	/**
	 * app.context is usable during field initialisation because TestSupport sets it in its
	 * constructor and app is declared first; every request writes to this one file.
	 */
	private final File target = new File(app.context.getCacheDir(), "episode.wav");
	private List<Intent> broadcasts;

	private Intent request(String path, long timestamp) {
		final Intent intent = new Intent(app.context, FileDownloader.class);
		intent.putExtra(EXTRA + "FROM_URI", app.server.baseUrl() + path);
		intent.putExtra(EXTRA + "TO_PATH", target.getAbsolutePath());
		intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
		// Every request refuses text/html, which is how the html/ path below ends in the
		// content-type error.
		intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		return intent;
	}

	private Intent cancel(String path, long timestamp) {
		final Intent intent = new Intent("com.obrorix.planetmoney.FileDownloader.action.CANCEL", null, app.context, FileDownloader.class);
		intent.putExtra(EXTRA + "FROM_URI", app.server.baseUrl() + path);
		intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
		return intent;
	}

	/** Sends the request and returns the broadcast that ends it. */
	private Intent download(Intent request) {
		// Recording starts before startService, so a download that ends at once cannot broadcast
		// before anyone listens; each call replaces broadcasts with a fresh list.
		broadcasts = app.record(PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "CANCELLED");
		app.context.startService(request);
		TestSupport.await(() -> !broadcasts.isEmpty());
		return broadcasts.get(0);
	}

	@Test
	public void keepsAnExistingFileUnlessToldToOverwrite() throws Exception {
		Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// With OVERWRITE false the three-byte file stays as it is, and the service still reports
		// DOWNLOADED.
		final Intent kept = download(request("audio/episode-30.wav", 1).putExtra(EXTRA + "OVERWRITE", false));
		assertEquals(PREFIX + "DOWNLOADED", kept.getAction());
		assertEquals(3, target.length());

		// Without the extra, the file is overwritten and then holds the full response.
		download(request("audio/episode-30.wav", 2));
		assertEquals(44 + 30 * 8000, target.length());
	}

	@Test
	public void aRefusedTypeAnHttpErrorAndAnIncompleteRequestAreErrors() {
		final Intent html = download(request("html/episode.wav", 1));
		assertEquals(PREFIX + "ERROR", html.getAction());
		assertEquals("Unacceptable content-type.", html.getStringExtra(EXTRA + "ERROR_MESSAGE"));

		assertEquals(PREFIX + "ERROR", download(request("missing/episode.wav", 2)).getAction());
		// A failed download leaves no target behind.
		assertFalse(target.exists());

		// Clearing TO_PATH makes the request incomplete, and the service answers with an error
		// broadcast instead of a download.
		final Intent incomplete = download(request("audio/episode-30.wav", 3).putExtra(EXTRA + "TO_PATH", (String) null));
		assertEquals(PREFIX + "ERROR", incomplete.getAction());
		assertEquals("Invalid download parameters", incomplete.getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void onlyACancelOfTheRunningAddressStopsIt() {
		final List<Intent> progress = app.record(PREFIX + "DOWNLOADING");
		broadcasts = app.record(PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "CANCELLED");
		app.context.startService(request("slow/audio/episode-600.wav", 1000));
		// Waiting for a DOWNLOADING broadcast makes sure the cancels below reach a download that
		// is already running.
		TestSupport.await(() -> !progress.isEmpty());
		// A cancel stamped 999, earlier than the request's 1000, and one for another address,
		// stamped 2000, both leave the download running for the next 500 ms.
		app.context.startService(cancel("slow/audio/episode-600.wav", 999));
		app.context.startService(cancel("slow/audio/other-600.wav", 2000));
		AndroidHost.run(500);
		assertEquals(0, broadcasts.size());

		app.context.startService(cancel("slow/audio/episode-600.wav", 2000));
		TestSupport.await(() -> !broadcasts.isEmpty());
		assertEquals(PREFIX + "CANCELLED", broadcasts.get(0).getAction());
		// The partial file is removed only after the CANCELLED broadcast, so the test waits for it
		// rather than checking at once.
		TestSupport.await(() -> !target.exists());
		assertFalse(broadcasts.stream().anyMatch(intent -> intent.getAction().equals(PREFIX + "DOWNLOADED")));
	}
}
