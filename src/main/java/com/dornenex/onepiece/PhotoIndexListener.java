package com.dornenex.onepiece;

/**
 * Receives taps on the cells of a photo index grid.
 */
public interface PhotoIndexListener {

    /**
     * Opens the detail screen of a photo.
     *
     * @param photoIndex position of the photo in the gallery's photo list
     */
    void openPhotoDetail(int photoIndex);
}
