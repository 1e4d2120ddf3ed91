/*
 * Drives the gallery screen and its photo detail screen, reading three photos from the asset
 * folder FOLDER. Each test instance registers MediaStoreStandIn and builds the gallery in its
 * field initialisers, so every test starts with an empty insert list and a freshly set-up screen.
 * Thumbnails are decoded off the main thread, so thumbnails polls the main looper until all three
 * cells show one, and cell and longPressAndPick wait on it. The set-as tests check the copy
 * recorded by the provider, the wallpaper test reads the bitmap WallpaperServiceStandIn kept, and
 * the share test opens the stream through FileAssetProvider.
 */
package com.dornenex.onepiece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dornenex.onepiece.provider.FileAssetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The gallery screen: thumbnails, the photo detail screen, set as wallpaper and share. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Asset folder of the photos; asset reads files under it to compare with copies and shared
     * streams.
     */
    private static final String FOLDER = "Gallery184077/gallery_889097_714959_184077/";
    private static final String AUTHORITY = "com.dornenex.onepiece.provider.FileAssetProvider";

    /**
     * The system media store of a device that takes the app's file path. Robolectric's own refuses
     * the DATA column, as scoped storage does.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Values of each insert in order; the set-as check reads the DATA path of the first.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) {
            inserted.add(v);
            // The id is the running count, so the first insert gets id 1, which the set-as check
            // expects in its data URI.
            return ContentUris.withAppendedId(u, inserted.size());
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The system wallpaper service. Robolectric 4.18.1's own shadow of WallpaperManager cannot load
     * on SDK 35 (it names android.app.wallpaper.WallpaperDescription, an SDK 36 class).
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperServiceStandIn {
        /**
         * Static, so a test can read the bitmap after the framework has called the shadow.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            wallpaper = BitmapFactory.decodeStream(data);
            return 1;
        }
    }

    /**
     * Fields initialise in order, so the provider is registered before the gallery is built.
     */
    private final MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    private final Gallery184077 gallery = Robolectric.buildActivity(Gallery184077.class).setup().get();
    private final RecyclerView recycler = gallery.findViewById(R.id.recycler);

    /** Runs the main looper until every cell shows its thumbnail. */
    private ImageView[] thumbnails() throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about three seconds, counting cells whose
        // thumbnail has a drawable; it throws if all three never show one.
        ImageView[] views = new ImageView[3];
        for (int tries = 0; tries < 300; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            int shown = 0;
            for (int i = 0; i < 3; i++) {
                views[i] = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.thumbnail);
                shown += views[i].getDrawable() != null ? 1 : 0;
            }
            if (shown == 3) {
                return views;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("thumbnails not shown");
    }

    private View cell(int position) throws InterruptedException {
        // Waiting for the thumbnails also ensures the view holder at the position exists.
        thumbnails();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a cell and picks an entry of the context menu that opens. */
    private void longPressAndPick(int position, String entry) throws InterruptedException {
        // The latest dialog is taken as the menu; an entry is matched by its exact text and the
        // looper runs after the click.
        cell(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu entry " + entry);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private byte[] asset(String name) throws IOException {
        return read(gallery.getAssets().open(FOLDER + name));
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showsTheThumbnailOfEachPhoto() throws Exception {
        ImageView[] views = thumbnails();
        // The longer side of each thumbnail is 96 and the shorter keeps the photo's ratio: a
        // 320×240 photo scaled by 0.3 gives 96×72, 240×320 gives 72×96, and a 16:9 photo gives
        // 96×54.
        int[][] sizes = {{96, 72}, {72, 96}, {96, 54}};
        for (int i = 0; i < 3; i++) {
            assertEquals(sizes[i][0], bitmap(views[i]).getWidth());
            assertEquals(sizes[i][1], bitmap(views[i]).getHeight());
        }
    }

    @Test
    public void decodedThumbnailGoesOnlyToAViewStillWaitingForIt_andIsKeptInTheCache() throws Exception {
        ImageCache cache = ImageCache.getInstance(gallery);
        String asset = FOLDER + "photo3.jpg";
        // The view is tagged with photo3; the first call finds nothing cached, returns null and
        // starts a decode for it.
        ImageView recycled = new ImageView(gallery);
        recycled.setTag(asset);
        assertNull(cache.loadDrawable(asset, new AssetThumbnailLoader(recycled, asset)));
        // Retagging before the decode ends is what a recycled cell does.
        recycled.setTag("another asset");
        BitmapDrawable cached = null;
        // Polls until the cache hands back the decoded drawable for any view.
        for (int tries = 0; tries < 300 && cached == null; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            cached = cache.loadDrawable(asset, new AssetThumbnailLoader(new ImageView(gallery), asset));
        }
        assertNotNull(cached);
        assertEquals(320, cached.getBitmap().getWidth());
        // The retagged view received nothing, since its tag no longer names photo3.
        assertNull(recycled.getDrawable());
    }

    @Test
    public void tapOpensTheDetailScreenShowingThatPhotoSizedToItsRatio() throws Exception {
        // Tapping cell 1 starts the detail screen with index_position 1.
        cell(1).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery184077_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index_position", -1));

        Gallery184077_Content detail = Robolectric.buildActivity(Gallery184077_Content.class, intent).setup().get();
        AspectRatioImageView photo = detail.findViewById(R.id.photo);
        View frame = detail.findViewById(R.id.photo_frame);
        assertEquals(240, bitmap(photo).getWidth());
        assertEquals(320, bitmap(photo).getHeight());
        // the 3:4 photo fills the frame's height and takes the width its ratio gives
        assertEquals(frame.getHeight(), photo.getHeight());
        // The width is the frame's height times 3/4, rounded: a frame 800 high gives a photo 600
        // wide.
        assertEquals(Math.round(frame.getHeight() * 0.75), photo.getWidth());
        // and, given a narrow width, the height its ratio gives
        photo.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, photo.getMeasuredWidth());
        assertEquals(400, photo.getMeasuredHeight());
    }

    /** Checks the "set as" chooser of the first photo and the copy it hands over. */
    private void assertSetAsChooserForFirstPhoto() throws IOException {
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The set-as intent is wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The data is the media store row with id 1, from MediaStoreStandIn's first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), setAs.getData());
        File copy = new File(mediaStore.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
        // The copy sits in a One Piece folder under public Pictures and has the asset's bytes.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "One Piece"),
                copy.getParentFile());
        assertArrayEquals(asset("photo1.jpg"), read(new FileInputStream(copy)));
    }

    private void allowStorage() {
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void setAsWallpaperWithStorageAllowed_copiesThePhotoAndStartsTheSetAsChooser() throws Exception {
        allowStorage();
        longPressAndPick(0, "Set as wallpaper");
        assertSetAsChooserForFirstPhoto();
    }

    @Test
    public void setAsWallpaperWithStorageRefused_asksForItAndGoesOnWhenGranted() throws Exception {
        longPressAndPick(0, "Set as wallpaper");
        // Without the permission, the screen requests write access with request code 2.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
        // The permission request shows up as a started activity; nothing else was started.
        shadowOf(gallery).getNextStartedActivity(); // the permission request itself
        assertNull(shadowOf(gallery).getNextStartedActivity());

        allowStorage();
        // The result is delivered straight to the screen, which then goes on with the copy and
        // chooser.
        gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertSetAsChooserForFirstPhoto();
    }

    @Test
    @Config(shadows = WallpaperServiceStandIn.class)
    public void setAsWallpaperWithNoAppToTakeIt_setsItDirectlyAndToastsOnceWhenChanged() throws Exception {
        allowStorage();
        // With activity checks on, starting an intent no activity resolves fails, and the screen
        // sets the wallpaper itself.
        shadowOf(gallery.getApplication()).checkActivities(true);
        longPressAndPick(0, "Set as wallpaper");
        // The wallpaper is photo1 at full size, 320×240, with no toast before the change
        // broadcast.
        assertEquals(320, WallpaperServiceStandIn.wallpaper.getWidth());
        assertEquals(240, WallpaperServiceStandIn.wallpaper.getHeight());
        assertNull(ShadowToast.getLatestToast());

        // Only the first wallpaper-changed broadcast after setting it shows the toast; the second
        // adds none.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // a later change made elsewhere shows no toast
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareStartsTheChooserWithAStreamTheAppsProviderOpensToThePhoto() throws Exception {
        // Registers the app's own asset provider, which the share URI points to.
        Robolectric.setupContentProvider(FileAssetProvider.class, AUTHORITY);
        longPressAndPick(2, "Share");
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);

        // The provider reports the JPEG type and opens the stream to photo3's bytes.
        assertEquals("image/jpeg", gallery.getContentResolver().getType(stream));
        assertArrayEquals(asset("photo3.jpg"), read(gallery.getContentResolver().openInputStream(stream)));
        // A name with no asset behind it must fail with FileNotFoundException.
        try {
            gallery.getContentResolver().openInputStream(Uri.parse("content://" + AUTHORITY + "/" + FOLDER + "none.jpg"));
            fail("opened a missing asset");
        } catch (FileNotFoundException expected) {
        }
    }
}
