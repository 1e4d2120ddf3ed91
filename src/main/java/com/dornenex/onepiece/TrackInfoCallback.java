/*
 * Fills artist, album and year from the fetched TrackInfo, with empty strings when none came; the
 * title and description still come from the item.
 */
package com.dornenex.onepiece;

/**
 * Fills the activity's track-info fields for one item, removes the getting-track-info dialog and
 * shows the track-info dialog.
 */
final class TrackInfoCallback implements PlaylistCallback {
	final AudioItem item;
	final Audio461902 owner;

	TrackInfoCallback(Audio461902 activity, AudioItem audioItem) {
		item = audioItem;
		owner = activity;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio461902.DIALOG_GETTING_TRACK_INFO);
		owner.clearTextViewRunnables();
		owner.trackInfoTitle = item.title;
		// A null trackInfo counts as missing metadata, not as a failure, so the dialog still opens
		// with the item's own text.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.clearDismissTrackInfoHandlers();
		owner.showDialog(Audio461902.DIALOG_TRACK_INFO);
	}
}
