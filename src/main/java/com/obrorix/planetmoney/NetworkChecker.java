/*
 * Two static checks: isAvailable needs an active network that reports itself connected, and
 * isStorageAvailable needs external storage mounted for reading and writing.
 */
package com.obrorix.planetmoney;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers from the device's state whether downloads can reach the network and be stored.
 */
final class NetworkChecker {
	private NetworkChecker() {
	}

	static boolean isAvailable() {
		// Takes the application from ActivityThread rather than from a caller's context; with no
		// connectivity service or no active network the answer is false.
		final Context context = ActivityThread.currentApplication();
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
