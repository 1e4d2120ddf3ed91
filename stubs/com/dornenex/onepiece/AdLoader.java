package com.dornenex.onepiece;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network SDK's loader, which is not part of this app. It shows no ads:
 * the ad layout is left empty and hidden.
 */
public final class AdLoader {

	private AdLoader() {
	}

	public static void loadInto(Context context, LinearLayout layout) {

		if (layout != null) {

			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	public static void loadAd(Context context, LinearLayout layout) {

		loadInto(context, layout);
	}

	/** Would fetch new ads; there are none. */
	public static void refresh() {
	}
}
