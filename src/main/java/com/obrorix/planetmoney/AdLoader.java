package com.obrorix.planetmoney;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad network is part of this app, so the screens' ad container is
 * hidden instead of filled.
 */
final class AdLoader {
	private AdLoader() {
	}

	/**
	 * A null container is skipped; the activity is not used here.
	 */
	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}
}
