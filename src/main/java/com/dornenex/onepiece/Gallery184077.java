package com.dornenex.onepiece;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*******************************************************************************
 * Activity for index screen for the content of gallery #184077.
 * 
 */
public class Gallery184077 extends AndromoActivity implements PhotoIndexListener {

    private static boolean canShare = true;
    /**
     * This is evaluated once when the class loads and is shared by all instances and view holders.
     */
    private static boolean canSetWallpaper = !WallpaperSupport.isDisabled();

    int adPlacement = -1;

    /** Adapter that controls data display in grid view. */
    Gallery184077.PhotoAdapter adapter;

    /**
     * Receiver that gets notified when the wallpaper has finished being set.
     * This enables the completed notification.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    
    /** Code of permission request. */
    int permissionRequestCode;

    /**
     * Current item position to handle its click event.
     */
    private int selectedPosition;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int lastPosition = -1;

    /**
     * Whether a wallpaper change operation is in progress.
     */
    private boolean wallpaperPending = false;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    private int itemSize = 0;
    private int spanCount = 0;
    private int layoutType = 1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void openPhotoDetail( final int photoIndex) {
        try {
            // The detail class is resolved by name at run time. If it cannot be found, the tap is
            // ignored.
            final Class<?> destinationClass = Class.forName("com.dornenex.onepiece." + "Gallery184077_Content");
            final Intent intent = new Intent(this, destinationClass);
            // CLEAR_TOP returns to an existing detail activity and removes anything above it,
            // rather than stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped index under the "index_position" key.
            intent.putExtra("index_position", photoIndex);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
            // do nothing
        }

    }

    /**
     * Creates and initializes UI elements and events.
     */
    @Override
    public void onCreate( final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // The receiver is registered for the activity's whole life and unregistered in onDestroy.
        // The two calls must stay paired.
        registerReceiver(wallpaperReceiver, filter);

        // -1 means not yet fetched, so the placement is looked up only once per instance.
        if (adPlacement == -1) {
            adPlacement = DefaultTextProvider.getAdPlacement(this);
        }

        setToolbarTitle(R.string.Gallery184077_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Get the screen width and height to use as base for photo size
            int minSize = 0;
            final Display display = ( (WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Cells are based on a third of the shorter display side, so portrait and landscape
            // get the same cell base and landscape gets more columns.
            minSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);

            // Size photos using fixed size
            spanCount = display.getWidth() / minSize;
            // Integer division truncates, so one column is added when the width is not a whole
            // multiple of minSize. For example, a 1920x1080 display gives minSize 360, 1920 / 360
            // = 5 with a remainder, so spanCount becomes 6. A 1080x1920 display divides evenly
            // into 3 columns and stays at 3.
            if (spanCount < ( ( (double) display.getWidth() / minSize))) {
                spanCount++;
            }
            // Each cell takes an equal share of the full width: 1920 / 6 = 320 px and 1080 / 3 =
            // 360 px. The spacing decoration is not subtracted here.
            itemSize = (display.getWidth()) / spanCount;

            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            adapter = new Gallery184077.PhotoAdapter(this, itemSize, this);

            // Spacing is added only in grid mode. layoutType is always 1 here, so the grid path is
            // the one in use.
            if (layoutType == 1) {
                // decorate the grid cells
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        // Load ad if necessary
        final LinearLayout contentAdCanvas = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdCanvas);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad if necessary
        final LinearLayout contentAdCanvas = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdCanvas);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Adapter that manages grid of photos in index view.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        Resources resources;

        int photoIndexArrayId = R.array.Gallery184077_photo_index_files;

        String[] photoFiles;

        /**
         * Size of grid item cell.
         */
        private int itemSize;

        /**
         * Event callback.
         */
        private PhotoIndexListener listener;

        private final LayoutInflater inflater;

        private ImageCache imageLoader = null;

        /**
         * Create new adapter.
         * 
         * @param context context used to load resources and images
         * @param itemSize size to use for grid items
         * @param listener listener to use for item click event/selection event
         */
        public PhotoAdapter(final Context context, final int itemSize, final PhotoIndexListener listener) {
            inflater = LayoutInflater.from(context);

            this.imageLoader = ImageCache.getInstance(context);

            this.resources = context.getResources();
            this.photoFiles = resources.getStringArray(photoIndexArrayId);
            this.itemSize = itemSize;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            Gallery184077.PhotoAdapter.PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if ( (photoHolder != null) && (photoHolder.thumbnail != null)) {
                // Thumbnails are read from photo_index_files under the same folder that
                // getPhotoAssetPath uses for full-size files.
                final String asset = "Gallery184077" + "/" + "gallery_889097_714959_184077" + "/" + photoFiles[position];
                final AssetThumbnailLoader loader = new AssetThumbnailLoader(photoHolder.thumbnail, asset);

                // The tag marks the view as waiting for this asset. It stays set only when the
                // drawable was not available right away.
                photoHolder.thumbnail.setTag(asset);

                final BitmapDrawable bitmapDrawable = imageLoader.loadDrawable(asset, loader);
                if (bitmapDrawable != null) {
                    photoHolder.thumbnail.setImageDrawable(bitmapDrawable);
                    // The drawable came straight from the cache, so the pending marker is removed.
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
            final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            final View listItem = layoutInflater.inflate(R.layout.index_grid_entry, viewGroup, false);
            final RecyclerView.ViewHolder holder = new PhotoViewHolder(listItem, itemSize, listener);
            return holder;
        }

        /**
         * Represents data for a single cell in a photo index grid.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {

            /** Thumbnail view for a photo. */
            ImageView thumbnail = null;

            private PhotoIndexListener clickListener;

            /**
             * Creates a grid cell for a photo.
             * 
             * @param itemView root to use for cell
             * @param size size of cell
             * @param listener listener responsible for view click events
             */
            public PhotoViewHolder(final View itemView, final int size, final PhotoIndexListener listener) {
                super(itemView);
                this.clickListener = listener;

                itemView.setOnClickListener(this);

                // The context menu is attached only when at least one of its two actions can
                // appear.
                if (canSetWallpaper || canShare) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                // Find properties and size photo views
                this.thumbnail = itemView.findViewById(R.id.thumbnail);

                if (this.thumbnail != null) {
                    // Thumbnails are square at the computed cell size.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    this.thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public void onClick(final View root) {
                if (clickListener != null) {
                    // The position is read at click time, so it reflects the current adapter
                    // position rather than the one at bind time.
                    int position = getAdapterPosition();
                    clickListener.openPhotoDetail(position);
                }
            }

            @Override
            public void onCreateContextMenu( final ContextMenu menu, final View view,
                    final ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                // create menu
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (canSetWallpaper) {
                    // The menu item id carries the adapter position and the group id carries the
                    // action (1 = wallpaper, 3 = share). onContextItemSelected decodes both from
                    // the MenuItem.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }

            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches the request code used when asking for the storage permission. Any other
        // code belongs to the superclass.
        if (requestCode == 2) {
            // grantResults is empty when the request is interrupted, so the length is checked
            // before reading the first entry.
            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsWallpaper(selectedPosition);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        // getAdapterPosition returns -1 when the holder has no current position. Such an item is
        // handed to the superclass instead of indexing the photo arrays.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (canSetWallpaper) {
                    // The request code and position are stored in fields because the permission
                    // result arrives later in onRequestPermissionsResult, which reads
                    // selectedPosition.
                    permissionRequestCode = 2;
                    selectedPosition = position;
                    if (ContextCompat.checkSelfPermission(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            // Show an explanation to the user *asynchronously* -- don't block
                            // this thread waiting for the user's response! After the user
                            // sees the explanation, try again to request the permission.
                            final String message = getString(R.string.file_save_permission_request);
                            // show dialog
                            final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The same handler serves both dialog buttons. Only the
                                    // positive button goes on to request the permission, and
                                    // declining leaves the wallpaper unset.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery184077.this, new String[] {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                            }, permissionRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // do nothing
                                            break;
                                        default:
                                            // do nothing
                                            break;
                                    }
                                }
                            };

                            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                    .setPositiveButton(android.R.string.ok, clickHandler)
                                    .setNegativeButton(android.R.string.cancel, clickHandler)
                                    .create()
                                    .show();
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, 2);
                        }
                    } else {
                        // Permission has already been granted
                        // we can perform our tasks.
                        setAsWallpaper(position);
                    }
                }
                break;
            case 2:
                // not used
                break;
            case 3:
                if (canShare) {
                    Intent shareIntent = null;
                    if (canShare) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");

                        String asset = getPhotoAssetPath(position);

                        // An empty path means no file is listed for this position, and no share
                        // intent is started.
                        if (asset != "") {

                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("content://com.dornenex.onepiece.provider.FileAssetProvider/" + asset));

                            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                        } else {
                            shareIntent = null;
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    } else {
                        // nothing to share
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when nothing was shared or set.
        return true;
    }

    /**
     * Returns the path to a photo's asset file.
     * 
     * @param photoIndex index of photo in the current gallery's photo file list
     * @return path to photo's asset file, or an empty string
     */
    private String getPhotoAssetPath( final int photoIndex) {
        // The position indexes this array while thumbnails come from photo_index_files. Both
        // arrays must list the same photos in the same order, and the index must be in range for
        // both.
        final String[] photoFiles = getResources().getStringArray(R.array.Gallery184077_photo_files);
        return (photoFiles[photoIndex] != "") ? "Gallery184077" + "/" + "gallery_889097_714959_184077" + "/"
                + photoFiles[photoIndex] : "";
    }

    /**
     * Sets the wallpaper for the provided photo.
     * 
     * @param photoIndex index of photo in gallery photo list to save
     */
    private void setAsWallpaper( final int photoIndex) {
        boolean wallpaperSet = false;

        if (canSetWallpaper) {

            // From GINGERBREAD on, this branch always runs and then returns, even if nothing was
            // started. The direct setStream path below is only reached on older versions without
            // crop support.
            if ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
                    || (CropWallpaperHelper.isCropSupported())) {

                // start wallpaper crop activity
                if (canSetWallpaper) {
                    final String asset = getPhotoAssetPath(photoIndex);
                    if (asset != "") {
                        // create the file if necessary and get its uri
                        final Uri imageUri = copyPhotoToStorage(photoIndex, true);

                        // verify that we have an image
                        final File imageFile = new File(imageUri.getPath());

                        final String absolutePath = imageFile.getAbsolutePath();
                        ContentResolver cr = getContentResolver();
                        // The media store is searched for a row whose DATA column equals this
                        // file's path. A new row is inserted only when no row exists and the file
                        // is on disk. ACTION_ATTACH_DATA is sent a content URI, never the file
                        // URI.
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] {
                                    MediaStore.Images.Media._ID
                                }, MediaStore.Images.Media.DATA + "=? ", new String[] {
                                    absolutePath
                                }, null);
                        Uri contentUri = null;

                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        } else {
                            if (imageFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, absolutePath);
                                contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (contentUri != null) {
                            // start set wallpaper activity
                            final Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setIntent.setDataAndType(contentUri, "image/*");
                            setIntent.putExtra("mimeType", "image/*");
                            // The receiving app must be able to open the media store content URI
                            // it is handed.
                            setIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            setIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent intent = Intent.createChooser(setIntent, this.getString(R.string.set_as_chooser_title));
                            // NEW_TASK is set on the chooser intent itself, not only on the inner
                            // intent.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                                wallpaperSet = true;
                            } catch (ActivityNotFoundException e) {

                                // prompt the user to install the crop app
                                if (CropWallpaperHelper.canPromptInstall()) {
                                    CropWallpaperHelper.promptInstall(this);
                                } else {
                                    // if we cannot prompt the user to install the crop app, just set the wallpaper instead
                                    try {
                                        // This is always false here because startActivity threw
                                        // before wallpaperSet could be assigned.
                                        if (!wallpaperSet) {
                                            if (asset != "") {
                                                try {
                                                    // The flag is set before setStream so that the
                                                    // WALLPAPER_CHANGED broadcast caused by this call
                                                    // shows the success toast. It is cleared on failure
                                                    // so a later change made by someone else shows no
                                                    // toast.
                                                    wallpaperPending = true;
                                                    final InputStream wallpaperStream = getResources().getAssets().open(asset);
                                                    WallpaperManager.getInstance(this).setStream(wallpaperStream);
                                                    wallpaperStream.close();
                                                    wallpaperSet = true;
                                                } catch (IOException e1) {
                                                    wallpaperPending = false;
                                                    // display toast indicating failure!
                                                    int duration = Toast.LENGTH_LONG;
                                                    Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                            duration);
                                                    toast.show();
                                                }
                                            }
                                        }
                                    } catch (NullPointerException ex) {
                                        // do nothing
                                    }
                                }
                            }
                        } else {
                            // could not find media store version of image file, do nothing!
                        }
                    }
                }

                // don't fall through after the crop activity has been started, wait for it to return!
                return;
            }

            if (!wallpaperSet) {
                final String asset = getPhotoAssetPath(photoIndex);
                if (asset != "") {
                    try {
                        // The flag is set before setStream so the resulting WALLPAPER_CHANGED
                        // broadcast shows the success toast. It is cleared on failure so no toast
                        // appears for an unrelated change.
                        wallpaperPending = true;
                        final InputStream wallpaperStream = getResources().getAssets().open(asset);
                        WallpaperManager.getInstance(this).setStream(wallpaperStream);
                        wallpaperStream.close();
                        wallpaperSet = true;
                    } catch (IOException e) {
                        wallpaperPending = false;
                        // display toast indicating failure!
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, duration);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Saves the provided photo out to external storage and then notifies the system's
     * media scanner of the changes.
     * 
     * @param photoIndex position of photo to save in photo list
     * @param forWallpaper if true, will generate a name and extension appropriate for a wallpaper
     * @return Uri to saved image file, or null if something went wrong.
     */
    private Uri copyPhotoToStorage( final int photoIndex, final boolean forWallpaper) {
        // find file name
        final String asset = getPhotoAssetPath(photoIndex);
        Uri fileUri = null;
        if (asset != "") {
            final Uri assetUri = Uri.parse(asset);

            if (assetUri != null) {

                final String assetUriPath = assetUri.getLastPathSegment();
                // This initial value is replaced in both branches below. Only the extension from
                // the last dot matters, e.g. "photo1.png" gives ".png".
                String fileTitle = assetUriPath.substring(assetUriPath.lastIndexOf("."));
                String extension = "jpg";

                // find a suitable unique filename since media store requires unique files
                if (forWallpaper) {
                    if (assetUriPath != null && !"".equals(assetUriPath)) {
                        // Wallpaper copies share the title "wallpaper" plus the asset's extension,
                        // so repeated sets produce "wallpaper.png", "wallpaper1.png" and so on.
                        fileTitle = "wallpaper";
                        extension = assetUriPath.substring(assetUriPath.lastIndexOf("."));
                    } else {
                        fileTitle = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (assetUriPath != null && !"".equals(assetUriPath)) {
                        fileTitle = assetUriPath;
                        extension = assetUriPath.substring(assetUriPath.lastIndexOf("."));
                    } else {
                        fileTitle = "image";
                        extension = ".jpg";
                    }
                }

                File pictureDirectory = null;
                // From FROYO on, the public Pictures folder is asked for directly. Older versions
                // build the same path under the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                            + File.separator + "One Piece");
                } else {
                    pictureDirectory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + Environment.DIRECTORY_PICTURES
                            + File.separator + "One Piece");
                }

                if (!pictureDirectory.exists()) {
                    pictureDirectory.mkdirs();
                }

                final String directory = pictureDirectory.getAbsolutePath();
                File imageFile = null;
                if (directory != null) {
                    // find filename and uri for file
                    final String imageFileUri = buildUniqueFileUri(directory, fileTitle,
                            extension);
                    if (imageFileUri != null) {

                        fileUri = Uri.parse(imageFileUri);

                        if (fileUri != null) {
                            final String imageFilePath = fileUri.getPath();

                            // copy the asset to a file
                            imageFile = new File(imageFilePath);

                        }
                    }
                }

                if (imageFile != null) {
                    // copy the asset into the file
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(asset), imageFile);
                        // notify media scanner to add image to gallery
                        final Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);

                        // The media scanner broadcast is sent only after a successful copy, so the
                        // gallery is not told about a file that failed to write.
                        sendBroadcast(refreshIntent);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fileUri;
    }

    /**
     * Builds a unique file name based on the inputs
     * 
     * @param directory directory path (not a uri)
     * @param fileName file name before appending a id for uniqueness
     * @param extension file extension
     * @return directory and file name in file uri format
     */
    private static String buildUniqueFileUri( final String directory, final String fileName,
            final String extension) {
        int fileId = 0;
        File imageFile = new File(directory, fileName + extension);
        String finalFileName = fileName + extension;
        // Counting starts at 1 after the bare name. If "image.jpg" and "image1.jpg" exist, the
        // result is "image2.jpg". The name is picked here but the file is only created later, when
        // the copy writes it.
        while (imageFile.exists()) {
            // append an increasing id until the name is unused
            fileId++;
            finalFileName = fileName + fileId + extension;
            imageFile = new File(directory, finalFileName);
        }

        return "file://" + directory + File.separator + finalFileName;
    }

    /**
     * Copies an asset file to the given file.
     * Data will be copied over using a buffered input and output stream. This method will throw an IOException if
     * something goes wrong while copying the data.
     * 
     * @param asset AssetFileDescriptor of asset to retrieve data from
     * @param file file to save data to
     * @throws IOException if any type of IOException occurs while copying data to the file
     */
    private static void copyAssetToFile(final AssetFileDescriptor asset, final File file) throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        byte[] buffer;

        try {
            // Data is copied in 8 KB chunks.
            buffer = new byte[8192];
            inputStream = new BufferedInputStream(asset.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            for (;;) {
                // read returns -1 at end of stream. Any other count, including a short final read,
                // is written exactly, so no stale buffer bytes reach the file.
                final int nread = inputStream.read(buffer);
                if (nread == -1) {
                    break;
                }
                outputStream.write(buffer, 0, nread);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging so the caller skips the media scanner
            // broadcast.
            throw e;
        } finally {
            // Closing the buffered output stream flushes its remaining bytes to the file.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Receiver that gets notified when the wallpaper has finished being set.
     * This enables the completed notification.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent) {

            // Only wallpaper changes started here produce a toast. The flag is then cleared, so
            // each set operation shows at most one toast.
            if (Gallery184077.this.wallpaperPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery184077.this.wallpaperPending = false;
            }
        }
    }

}
