/*
 * Plain checks of DateParser and FormatUtils. They run under Robolectric so that formatProgress
 * and formatSize can read string resources through the application context.
 */
package com.obrorix.planetmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatTest {
	@Test
	public void readsTheFeedsDates() {
		// All three forms name one instant: the weekday is optional, the zone may be an offset or
		// GMT, and seconds may be left out; 05:00 at -0500 equals 10:00 at +0000.
		assertEquals(1796637600000L, DateParser.parse("Mon, 07 Dec 2026 10:00:00 +0000").getTime());
		assertEquals(1796637600000L, DateParser.parse("7 Dec 2026 10:00:00 GMT").getTime());
		assertEquals(1796637600000L, DateParser.parse("Mon, 7 Dec 2026 05:00 -0500").getTime());
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void formatsTimesSizesAndProgress() {
		assertEquals("0:00", FormatUtils.formatTime(0));
		// 65999 ms is 65.999 s and reads 1:05, so a part second is dropped, not rounded up;
		// formatDuration takes seconds, so its 600 reads 10:00.
		assertEquals("1:05", FormatUtils.formatTime(65999));
		assertEquals("1:01:01", FormatUtils.formatTime(3661000));
		assertEquals("10:00", FormatUtils.formatDuration(600));
		final Context context = RuntimeEnvironment.getApplication();
		// Sizes are counted in units of 1,000,000 bytes: 2,097,152 shows as 2.10, where units of
		// 1,048,576 would give 2.00.
		assertEquals("Downloading 2.10 MB of 4.80 MB", FormatUtils.formatProgress(context, 2_097_152, 4_800_044,
				context.getString(R.string.downloading_x_of_y_bytesize)));
		// Under a thousand bytes the size stays in B; below, 4L<<30 is 4,294,967,296, past
		// Integer.MAX_VALUE, and the expected 4,194,304 is that number divided by 1024.
		assertEquals("Downloading 512 B", FormatUtils.formatSize(context, 512, context.getString(R.string.downloading_x_bytesize)));
		// Sizes past an int keep their ratio.
		assertEquals(4_194_304, FormatUtils.toProgressValue(4L << 30));
	}
}
