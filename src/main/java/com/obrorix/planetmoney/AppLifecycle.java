package com.obrorix.planetmoney;

import android.app.Activity;

/**
 * App-wide tracker of the screens in the foreground, told of each screen's start and stop.
 */
final class AppLifecycle {
	private static int startedActivities;

	private AppLifecycle() {
	}

	static void onActivityStarted(Activity activity) {
		startedActivities++;
	}

	/**
	 * Never goes below zero, so a stop without a matching start is ignored.
	 */
	static void onActivityStopped(Activity activity) {
		if (startedActivities > 0) {
			startedActivities--;
		}
	}
}
