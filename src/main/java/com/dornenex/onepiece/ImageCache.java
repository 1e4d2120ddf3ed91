package com.dornenex.onepiece;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the decoded thumbnails of app assets by asset path, and decodes missing ones off the main
 * thread.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private static ImageCache instance;

    private final Resources resources;

    private final LruCache<String, BitmapDrawable> cache;

    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageCache(final Context context) {
        resources = context.getResources();
        // An eighth of the heap, counted in KB.
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKb) {

            @Override
            protected int sizeOf(final String key, final BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * @param context any context of the app
     * @return the app's image cache
     */
    public static synchronized ImageCache getInstance(final Context context) {
        if (instance == null) {
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the asset's thumbnail if it is decoded already. Otherwise starts decoding it in the
     * background and returns null; the loader gets the thumbnail on the main thread when it is
     * ready.
     *
     * @param asset asset path of the image
     * @param loader receives the thumbnail when it has to be decoded first
     * @return the cached thumbnail, or null
     */
    public BitmapDrawable loadDrawable(final String asset, final AssetThumbnailLoader loader) {
        final BitmapDrawable cached = cache.get(asset);
        if (cached != null) {
            return cached;
        }
        decoder.execute(new Runnable() {

            @Override
            public void run() {
                final Bitmap bitmap = decode(resources.getAssets(), asset);
                if (bitmap == null) {
                    return;
                }
                final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cache.put(asset, drawable);
                        loader.onThumbnailLoaded(drawable);
                    }
                });
            }
        });
        return null;
    }

    /**
     * Decodes an app asset; null when it cannot be read or is not an image.
     */
    static Bitmap decode(final AssetManager assets, final String asset) {
        InputStream in = null;
        try {
            in = assets.open(asset);
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                Log.w(TAG, "Not an image: " + asset);
            }
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "Unable to read " + asset, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
    }
}
