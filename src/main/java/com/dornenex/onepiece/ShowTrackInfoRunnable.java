/*
 * Runnable that opens the track-info dialog using only the item's own title and description, with
 * artist, album, year and shoutcast blanked. It first removes the getting-track-info dialog and
 * clears the pending text-view and dismiss handlers.
 */
package com.dornenex.onepiece;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio461902 owner;

	ShowTrackInfoRunnable(Audio461902 activity, AudioItem audioItem) {
		item = audioItem;
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio461902.DIALOG_GETTING_TRACK_INFO);
		owner.clearTextViewRunnables();
		owner.clearDismissTrackInfoHandlers();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio461902.DIALOG_TRACK_INFO);
	}
}
