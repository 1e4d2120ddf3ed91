package com.dornenex.onepiece;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio asset from the AssetFileDescriptor it is given, and closes
 * the descriptor.
 */
final class FileMetadataTask extends TrackInfoLoadTask<AssetFileDescriptor> {

	FileMetadataTask(Listener listener) { super(listener); }

	@Override
	protected Track doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor file = files[0]) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return Track.fromTags(retriever);
		}
		catch (IOException | RuntimeException e) {
			return Track.empty();
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException ignored) {
			}
		}
	}
}
