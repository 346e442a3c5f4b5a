/*
 * Checks two views inside a real layout, drawn with native graphics. ScrimInsetsLinearLayout is
 * rendered to a bitmap before and after it receives insets, and the pixels are compared. The
 * episode list's RecyclerView must give up its adapter once it is removed from its window.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
	@Rule
	public final TestSupport app = new TestSupport();

	@Test
	public void scrimIsDrawnOverTheInsetsOnly() {
		final Podcast33064_Episode episode = app.openEpisode(0);
		// The toolbar's parent is the scrim layout itself, which the cast checks.
		final ScrimInsetsLinearLayout root = (ScrimInsetsLinearLayout) episode.findViewById(R.id.toolbar).getParent();
		final Bitmap before = draw(root);
		// Only a 40 px inset at the bottom is applied, so a pixel in the middle must stay
		// unchanged.
		root.fitSystemWindows(new Rect(0, 0, 0, 40));
		final Bitmap after = draw(root);
		final int x = root.getWidth() / 2;
		assertEquals(before.getPixel(x, root.getHeight() / 2), after.getPixel(x, root.getHeight() / 2));
		// The scrim, #66000000, leaves 60 % of the colour below it.
		final int bottom = root.getHeight() - 20;
		// A point 20 px above the bottom lies inside the 40 px band; its red channel is compared
		// within a tolerance of 1.
		assertEquals(Color.red(before.getPixel(x, bottom)) * 0.6, Color.red(after.getPixel(x, bottom)), 1);
	}

	private static Bitmap draw(View view) {
		// The bitmap matches the view's size and uses ARGB_8888, so each pixel keeps all four
		// channels for comparison.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void listDropsItsAdapterWhenItLeavesTheWindow() {
		final Podcast33064 launcher = app.launch();
		final RecyclerView list = launcher.findViewById(R.id.episode_list);
		assertNotNull(list.getAdapter());
		((android.view.ViewGroup) list.getParent()).removeView(list);
		// Removing the list clears its adapter at once, without any idling.
		assertNull(list.getAdapter());
	}
}
