package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command: runs the app the way Android would, in Robolectric. It starts the stub feed
 * host, points the app's FEED_BASE_URL setting at it (at its path feedPath, a system property, when
 * given: "slow/" serves everything slowly), launches the launcher screen through its
 * launcher intent, waits for the list and prints the screen. Then it takes the user's steps from
 * the system property "steps" (separated by ";"), prints the screen after each, and saves the last
 * screen as target/screen.png. Steps:
 * open N (tap the list's row N), menu ID (an options menu item, by resource id name),
 * context TITLE (the context menu of the play button), click ID (a view, by resource id name),
 * tap TEXT (the row or button that shows this text, in the open dialog if there is one),
 * seek MS (drag the seek bar), wait SECONDS, rotate, back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		final FeedServer server = FeedServer.start();
		try {
			final Context context = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("FEED_BASE_URL", server.baseUrl() + System.getProperty("feedPath", "")).commit();
			final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			AndroidHost.launch(launcher);
			final RecyclerView list = (RecyclerView) find("episode_list");
			final boolean listed = AndroidHost.waitFor(() -> list.getAdapter().getItemCount() > 0
					|| ((TextView) find("episodes_message")).getText().toString().startsWith("Unable"), 30000);
			print("launch", listed);
			final String steps = System.getProperty("steps", "");
			for (String step : steps.split(";")) {
				if (!step.trim().isEmpty()) {
					step(step.trim());
					print(step.trim(), true);
				}
			}
			screenshot(new File("target", "screen.png"));
		} finally {
			server.stop();
		}
	}

	private static View find(String idName) {
		final Activity activity = AndroidHost.current();
		final int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		return activity.findViewById(id != 0 ? id : activity.getResources().getIdentifier(idName, "id", "android"));
	}

	private static void step(String step) {
		final String[] words = step.split("\\s+", 2);
		final String argument = words.length > 1 ? words[1] : "";
		final Activity activity = AndroidHost.current();
		switch (words[0]) {
			case "open": {
				final RecyclerView list = (RecyclerView) find("episode_list");
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 800);
				// Rows are laid out in a fixed 480×800 list, so a row below that has no view
				// holder and fails here; on a device the user scrolls to it.
				list.findViewHolderForAdapterPosition(Integer.parseInt(argument) - 1).itemView.performClick();
				break;
			}
			case "menu": {
				final int id = "home".equals(argument) ? android.R.id.home
						: activity.getResources().getIdentifier(argument, "id", activity.getPackageName());
				shadowOf(activity).clickMenuItem(id);
				break;
			}
			case "context": {
				final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
				activity.onCreateContextMenu(menu, find("play"), null);
				for (int i = 0; i < menu.size(); i++) {
					// Every item with a matching title is selected; Android selects only the one
					// tapped.
					if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(argument)) {
						activity.onContextItemSelected(menu.getItem(i));
					}
				}
				break;
			}
			case "click":
				find(argument).performClick();
				break;
			case "tap":
				tap(root(), argument);
				break;
			case "seek":
				// Calls onProgressChanged with fromUser true but not onStartTrackingTouch or
				// onStopTrackingTouch, which a real drag also calls.
				ReflectionHelpers.callInstanceMethod(ProgressBar.class, find("seekbar"), "setProgressInternal",
						ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(argument)),
						ReflectionHelpers.ClassParameter.from(boolean.class, true),
						ReflectionHelpers.ClassParameter.from(boolean.class, false));
				break;
			case "wait":
				AndroidHost.run((long) (Double.parseDouble(argument) * 1000));
				break;
			case "rotate":
				AndroidHost.recreate();
				break;
			case "back":
				activity.onBackPressed();
				break;
			default:
				throw new IllegalArgumentException("Unknown step: " + step);
		}
		AndroidHost.run(500);
	}

	private static void print(String step, boolean ok) {
		final Activity activity = AndroidHost.current();
		final StringBuilder screen = new StringBuilder();
		screen.append("== ").append(step).append(ok ? "" : " (timed out)").append(": ")
				.append(activity.getClass().getSimpleName()).append('\n');
		describe(activity.getWindow().getDecorView(), screen);
		if (root() != activity.getWindow().getDecorView()) {
			screen.append("  dialog:\n");
			describe(root(), screen);
		}
		final Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu != null) {
			screen.append("  menu:");
			for (int i = 0; i < menu.size(); i++) {
				final MenuItem item = menu.getItem(i);
				if (item.isVisible()) {
					screen.append(" [").append(item.getTitle()).append(']');
				}
			}
			screen.append('\n');
		}
		for (Intent other : AndroidHost.otherActivities) {
			screen.append("  sent: ").append(other.getAction()).append(' ').append(other.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
		}
		AndroidHost.otherActivities.clear();
		System.out.print(screen);
	}

	/** The open dialog's window, else the screen's. */
	private static View root() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: AndroidHost.current().getWindow().getDecorView();
	}

	/** Taps the view that shows the text, as a touch reaches the clickable row or button holding it. */
	private static boolean tap(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
			for (View target = view; target.getParent() instanceof View; target = (View) target.getParent()) {
				if (target.getParent() instanceof AdapterView) {
					final AdapterView<?> list = (AdapterView<?>) target.getParent();
					final int position = list.getPositionForView(target);
					return list.performItemClick(target, position, list.getItemIdAtPosition(position));
				}
				if (target.isClickable()) {
					return target.performClick();
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void describe(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			screen.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageButton) {
			screen.append("  (").append(view.getContentDescription()).append(" button)\n");
		} else if (view instanceof SeekBar || (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate())) {
			final ProgressBar bar = (ProgressBar) view;
			screen.append("  [").append(view instanceof SeekBar ? "seek " : "progress ")
					.append(bar.getProgress()).append(" of ").append(bar.getMax()).append("]\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}

	private static void screenshot(File file) throws IOException {
		final View root = AndroidHost.current().getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
