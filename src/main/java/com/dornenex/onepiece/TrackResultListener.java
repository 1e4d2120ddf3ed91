package com.dornenex.onepiece;

/**
 * Passes stream metadata results for one audio item back to the activity.
 */
final class TrackResultListener implements StreamMetadataTask.ResultListener {
	final AudioItem item;
	final Audio461902 owner;

	TrackResultListener(Audio461902 activity, AudioItem audioItem) {
		item = audioItem;
		owner = activity;
	}

	@Override
	public final void onTrackLoaded(Track metadataTrack) { owner.showTrackInfo(item, metadataTrack); }

	@Override
	public final void onError(String station, int error) {
		// Only ERROR_UNPARSABLE and ERROR_CONNECTION record the station as the last failed URL. All
		// other codes are ignored.
		switch (error) {
			case StreamMetadataTask.ERROR_UNPARSABLE :
			case StreamMetadataTask.ERROR_CONNECTION :
				owner.lastFailedUrl = station;
				break;
			default :
				break;
		}
	}
}
