package com.obrorix.planetmoney;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the screens' themes.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource that a theme attribute points at, or 0 when the theme has none. */
	static int resolveAttribute(Context context, int attr) {
		final TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The primary colour of a theme overlay such as the toolbar's. */
	static int getThemeColor(Context context, int themeRes) {
		final TypedArray array = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
		try {
			return array.getColor(0, Color.BLACK);
		} finally {
			array.recycle();
		}
	}

	/** White on dark colours, black on light ones. */
	static int getContrastColor(int color) {
		final double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}
}
