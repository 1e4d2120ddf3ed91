package com.dornenex.onepiece;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a thumbnail that {@link ImageCache} decoded in the background on the image view that asked
 * for it, unless the view has been given another asset meanwhile.
 */
public class AssetThumbnailLoader {

    private final ImageView imageView;

    private final String asset;

    /**
     * @param imageView view to show the thumbnail in; its tag holds the asset it waits for
     * @param asset asset path of the thumbnail
     */
    public AssetThumbnailLoader(final ImageView imageView, final String asset) {
        this.imageView = imageView;
        this.asset = asset;
    }

    /**
     * Shows the decoded thumbnail while the view still waits for this asset. Runs on the main
     * thread.
     *
     * @param drawable the decoded thumbnail
     */
    void onThumbnailLoaded(final BitmapDrawable drawable) {
        // A recycled view is re-tagged with its new asset, so a late result for the old one is
        // dropped.
        if (asset.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // No longer waiting, as when the drawable comes straight from the cache.
            imageView.setTag(null);
        }
    }
}
