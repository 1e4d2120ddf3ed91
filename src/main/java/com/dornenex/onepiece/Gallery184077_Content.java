/*
 * Reads the photo index from the intent, looks up that photo's file name in the gallery's string
 * array and decodes the asset synchronously on the main thread through ImageCache.decode,
 * bypassing the cache. An out-of-range index or an unreadable asset leaves the view empty. The
 * other methods answer the base activity's questions about layout, parent, toolbar and analytics.
 */
package com.dornenex.onepiece;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/*******************************************************************************
 * Activity for the detail screen of gallery #184077: shows one photo, fit to the screen by its
 * aspect ratio. Gallery184077 opens it by name with the photo's index in "index_position".
 */
public class Gallery184077_Content extends AndromoActivity {

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery184077_activity_title);

        // A missing extra shows the first photo.
        final int photoIndex = getIntent().getIntExtra("index_position", 0);
        final String[] photoFiles = getResources().getStringArray(R.array.Gallery184077_photo_files);
        final ImageView photoView = findViewById(R.id.photo);
        // An index equal to the array length or negative shows nothing rather than throwing.
        if (photoIndex >= 0 && photoIndex < photoFiles.length) {
            // For a file name f this opens "Gallery184077/gallery_889097_714959_184077/f".
            final Bitmap photo = ImageCache.decode(getAssets(), "Gallery184077" + "/" + "gallery_889097_714959_184077" + "/"
                    + photoFiles[photoIndex]);
            // Null when the asset cannot be read or is not an image; decode has logged a warning.
            if (photo != null) {
                // The view sizes itself to the drawable's aspect ratio within the screen.
                photoView.setImageDrawable(new BitmapDrawable(getResources(), photo));
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery184077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Detail";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // This layout must hold R.id.photo, which onCreate looks up.
        setContentView(R.layout.photo_content);
    }
}
