package com.dornenex.onepiece;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online and whether on Wi-Fi, from the system's connectivity
 * service. Callers pass no context, so the running application is used.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	public static boolean isOnline() {

		NetworkInfo info = getActiveNetwork();

		return info != null && info.isConnected();
	}

	public static boolean isOnWifi() {

		NetworkInfo info = getActiveNetwork();

		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The active network, or null when there is none or it cannot be known. */
	private static NetworkInfo getActiveNetwork() {

		try {
			Application application = (Application)Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);

			ConnectivityManager manager = application == null ? null :
					(ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);

			return manager == null ? null : manager.getActiveNetworkInfo();
		}
		catch (ReflectiveOperationException | SecurityException e) {

			return null;
		}
	}
}
