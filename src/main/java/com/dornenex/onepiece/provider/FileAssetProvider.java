package com.dornenex.onepiece.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Read-only provider that serves the app's assets to other apps, e.g. a shared photo:
 * content://com.dornenex.onepiece.provider.FileAssetProvider/&lt;asset path&gt;.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
        final String asset = getAssetPath(uri);
        try {
            // Only assets stored uncompressed in the package can be opened as a file descriptor.
            return getContext().getAssets().openFd(asset);
        } catch (IOException e) {
            throw new FileNotFoundException("No asset " + asset);
        }
    }

    @Override
    public String getType(final Uri uri) {
        final String type = URLConnection.guessContentTypeFromName(getAssetPath(uri));
        return (type != null) ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    /** The asset path is the URI's path without its leading slash. */
    private static String getAssetPath(final Uri uri) {
        final String path = (uri.getPath() != null) ? uri.getPath() : "";
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
