package com.dornenex.onepiece;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and shows a long toast saying the track info could not
 * be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio461902 owner;

	TrackInfoErrorRunnable(Audio461902 activity) { owner = activity; }

	@Override
	public final void run() {
		owner.removeDialog(Audio461902.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
