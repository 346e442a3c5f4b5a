package com.obrorix.planetmoney;

/**
 * The attributes that the app's own widgets read; the scrim drawable is at index 0.
 */
final class WidgetAttrs {
	private WidgetAttrs() {
	}

	static final class styleable {
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

		private styleable() {
		}
	}
}
