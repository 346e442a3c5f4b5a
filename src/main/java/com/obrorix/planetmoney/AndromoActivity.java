package com.obrorix.planetmoney;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The base of the app's screens: it sets the screen's layout and toolbar, shows the back arrow on
 * a detail screen whose parent can be reached and goes up to that parent, and hands the toolbar's
 * colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Finds the screen that a detail screen goes up to.
	 */
	public static class NavigationHelper {
		/** In the "material" style a screen reaches its parent when one of its parent classes is in the app. */
		public boolean isParentReachable(Activity activity, String style) {
			// Only the "material" style can show an up arrow; any other style, or a screen that is
			// not an AndromoActivity, gives false.
			return "material".equals(style) && activity instanceof AndromoActivity
					&& getParentIntent((AndromoActivity) activity) != null;
		}

		/**
		 * Tries the parent classes in the array's order; the first one the package declares wins,
		 * and null means none is declared.
		 */
		Intent getParentIntent(AndromoActivity activity) {
			final PackageManager packageManager = activity.getPackageManager();
			for (String className : activity.getParentClassNamesArray()) {
				final ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + className);
				try {
					packageManager.getActivityInfo(component, 0);
					return new Intent().setComponent(component);
				} catch (PackageManager.NameNotFoundException e) {
					// Try the next class.
				}
			}
			return null;
		}
	}

	protected Toolbar toolbar;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				final ActionBar actionBar = getSupportActionBar();
				// The up arrow needs the toolbar set as the action bar, so a detail screen without
				// a toolbar shows none.
				if (actionBar != null && isDetailActivity() && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
		// Posted to the decor view's queue, so onDelayedAdLoad runs after onCreate and the rest of
		// the launch have returned, not inside them.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/** After the screen's own onCreate, so that the views it colours are in place. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		// When toolbar_theme resolves to 0, or there is no toolbar, no colours are handed on.
		if (toolbar != null && theme != 0) {
			final int swatch = ThemeUtils.getThemeColor(this, theme);
			onToolbarSwatchReady(swatch, ThemeUtils.getContrastColor(swatch));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLifecycle.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLifecycle.onActivityStopped(this);
	}

	/** Called with the toolbar's colour and the colour that reads on it. */
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
	}

	/** Called once the screen is laid out and ads may load. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Falls back to the window title when no support action bar was set, as with a disabled or
	 * missing toolbar.
	 */
	protected void setToolbarTitle(int titleRes) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/** For a screen that inflated its own menu: show says whether the menu is shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The menu shows only when show is true and the base call also agrees.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here only on detail screens with a declared parent; otherwise the base
		// class handles it.
		if (item.getItemId() == android.R.id.home && isDetailActivity()) {
			final Intent parent = new NavigationHelper().getParentIntent(this);
			if (parent != null) {
				// CLEAR_TOP with SINGLE_TOP returns to a parent already in the task instead of
				// stacking a new one; finish then drops this screen.
				parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(parent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
