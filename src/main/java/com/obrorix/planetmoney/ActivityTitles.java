/*
 * Turns a position in the activity_000_classes array into the label of the activity it names, and
 * gives an empty string when there is none.
 */
package com.obrorix.planetmoney;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the screens that activity_000_classes names, as the manifest labels them.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	static String get(Context context, int index) {
		final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		final PackageManager packageManager = context.getPackageManager();
		try {
			// The array holds class names without the package, so the app's package name and a dot
			// are put in front.
			final ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
			return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
