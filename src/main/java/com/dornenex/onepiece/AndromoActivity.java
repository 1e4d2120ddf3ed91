package com.dornenex.onepiece;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar as the action bar, and
 * hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private Toolbar toolbar;

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled()) {

			toolbar = findViewById(R.id.toolbar);

			if (toolbar != null) {

				setSupportActionBar(toolbar);
			}
		}
	}

	/**
	 * The colours are handed over once the screen's onCreate has built its views, so that the
	 * screen can colour them.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		if (toolbar != null) {

			Drawable background = toolbar.getBackground();

			onToolbarSwatchReady(background instanceof ColorDrawable ?
					((ColorDrawable)background).getColor() : -1,
					ThemeUtils.getThemeColor(toolbar.getContext(), android.R.attr.textColorPrimary));
		}
	}

	/** Called with the toolbar's background and text colours; -1 where a colour is not known. */
	protected void onToolbarSwatchReady(int bkColor, int textColor) {
	}

	/** Called when ads may be loaded later than onCreate; there is nothing to load here. */
	public void onDelayedAdLoad() {
	}

	public void setToolbarTitle(int stringResId) {

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {

			actionBar.setTitle(stringResId);
		}
		else {

			setTitle(stringResId);
		}
	}

	/** Finishes building the options menu of a screen that inflated its own items. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean clearMenu) {

		if (clearMenu) {

			menu.clear();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/** Tells whether a screen's theme is of a kind, e.g. "material", from the theme's name. */
	public static class ThemeChecker {

		public boolean hasTheme(Context context, String name) {

			int theme = context.getApplicationInfo().theme;

			if (context instanceof Activity) {

				try {
					theme = context.getPackageManager().getActivityInfo(
							((Activity)context).getComponentName(), 0).getThemeResource();
				}
				catch (PackageManager.NameNotFoundException e) {
					// the application's theme stays
				}
			}

			return theme != 0 && context.getResources().getResourceEntryName(theme)
					.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
		}
	}

	/**
	 * Tells whether a screen can go up to a parent: one of its getParentClassNamesArray() other
	 * than itself is a screen of the app, and the screen's theme is of the given kind.
	 */
	public static class ParentChecker {

		public boolean isReachable(Context context, String name) {

			if (!(context instanceof AndromoActivity) || !new ThemeChecker().hasTheme(context, name)) {

				return false;
			}

			for (String parent : ((AndromoActivity)context).getParentClassNamesArray()) {

				if (!parent.equals(context.getClass().getName()) && new Intent().setClassName(context, parent)
						.resolveActivity(context.getPackageManager()) != null) {

					return true;
				}
			}

			return false;
		}
	}
}
