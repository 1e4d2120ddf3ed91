/*
 * Keeps an in-memory audio cache map for the current cache file and coordinates the helper
 * services that load it, save it, download audio into it, delete entries and update other cache
 * files, all through explicit service starts and in-process local broadcasts. Requests arrive as
 * start commands or as direct calls through the binder, and results come back to four inner
 * receivers registered in onCreate, which update the map, the pending set and the download counter
 * and then send AudioCache broadcasts to listeners. One load and one save are tracked at a time by
 * loadingFilename and savingFilename, and a queued load starts only after a save ends.
 * activeDownloads counts started downloads; when it falls to zero the map is saved if it changed
 * and the foreground notification is removed. Maps are also kept per file name in a static
 * registry that outlives each service instance.
 */
package com.dornenex.onepiece;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands out a ServiceBinder wrapping this instance, so bound clients call the public
 * methods below directly, while the same work can also be asked for through onStartCommand
 * actions.
 */
public class AudioCacheService
        extends Service
        implements PendingLoadTask
{
    /**
     * Handles the end of a save started by startSaving. Each outcome acts only when the broadcast
     * names the file held in savingFilename, so a result for any other name is ignored. Clearing
     * savingFilename afterwards lets startSaving accept that name again, since it skips a name
     * equal to the save in flight.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String s;

            action = intent.getAction();

            if ("com.dornenex.onepiece.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                s = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");
                if ((s != null) && s.equals(savingFilename))
                {
                    // Recording the save time makes hasChanged false until lastChangeTime moves
                    // past it again, so saveIfChanged will not write the same state twice.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcaster = new Intent();
                    broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.SAVED");
                    broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcaster.putExtra("com.dornenex.onepiece.extra.FILENAME", s);
                    localBroadcastManager.sendBroadcast(broadcaster);
                    savingFilename = "";

                    // A queued load waits until the save in flight has ended; startLoading clears
                    // queuedFilename itself when the names match, and it is cleared again here
                    // either way.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dornenex.onepiece.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                s = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");
                if ((s != null) && s.equals(savingFilename))
                {
                    // A cancelled save leaves lastSaveTime untouched, so hasChanged stays true and
                    // the next saveIfChanged tries again.
                    broadcastCancelled(s);
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.dornenex.onepiece.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                s = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");
                if ((s != null) && s.equals(savingFilename))
                {
                    // broadcastError sends an empty FILE extra, so listeners learn only that an
                    // error happened, not which file failed; lastSaveTime again stays as it was.
                    broadcastError();
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheLoader runs. A plain load is used only when it names
     * currentFilename. A load flagged MERGE_AND_DELETE names another cache file: its map absorbs
     * the current map, takes over as the current map and is stored under currentFilename, and the
     * old file is deleted and marked as not found.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String s;

            action = intent.getAction();

            if ("com.dornenex.onepiece.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                s = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");
                // Unlike the other actions, LOADED is not matched against loadingFilename; only
                // the name checks below decide whether it is used.
                if ((s != null) && (s.length() > 0))
                {
                    if (intent.getBooleanExtra("com.dornenex.onepiece.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded map with the current one, then delete its file
                        if ((s != null) && (s.length() > 0) && !s.equals(currentFilename))
                        {
                            // The map is looked up in the static registry under the loaded name;
                            // if nothing is stored there, the whole merge is skipped and no
                            // broadcast is sent.
                            AudioCacheMap deletedMap = getCacheMap(s);
                            if (deletedMap != null)
                            {
                                // The adopted map gets this service's callbacks so its status
                                // changes and deletions are rebroadcast from here.
                                deletedMap.deleteCallback = deleteCallback;
                                deletedMap.statusCallback = statusCallback;

                                // The current map's entries go into the loaded map, not the other
                                // way round; the loaded map then replaces the current one.
                                if ((deletedMap != cacheMap) && (cacheMap != null))
                                    deletedMap.mergeFrom(cacheMap);

                                cacheMap = deletedMap;
                                // The merged map is registered under currentFilename; its entry
                                // under the old name is removed a few steps below.
                                putCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs through FileDeleter and its
                                // result is ignored.
                                File oldCache = getFileStreamPath(s);
                                final String oldCachePath = oldCache.getAbsolutePath();
                                if (oldCache.exists())
                                {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public final void onDeleteComplete(boolean success)
                                        {
                                        }
                                    });
                                    deleter.execute(oldCachePath);
                                }
                                // From now on wasNotFound reports true for the old name; no method
                                // in this class sets that preference back.
                                markNotFound(AudioCacheService.this, s);

                                if ((s != null) && (s.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(s);

                                // Marking a change makes the merged map count as unsaved, so the
                                // next saveIfChanged writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(s);
                            }
                        }
                    }
                    else
                    {
                        // A result for a file the service has since switched away from is dropped
                        // here.
                        if (s.equals(currentFilename))
                        {
                            // setCurrentFile adopts the map the loader stored in the registry and
                            // merges the in-memory map into it. loadingFilename is cleared only
                            // afterwards, so if no map was stored, the startLoading reached from
                            // setCurrentFile sees the same name still loading and starts no second
                            // load.
                            setCurrentFile(s, true);
                            if (s.equals(queuedFilename))
                                queuedFilename = "";

                            // The merge may have added entries, so the adopted map counts as
                            // changed until the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(s);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.dornenex.onepiece.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                s = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");
                // Only the load in flight is reported as cancelled; clearing loadingFilename lets
                // startLoading accept the same name again.
                if ((s != null) && s.equals(loadingFilename))
                {
                    broadcastCancelled(s);
                    loadingFilename = "";
                }
            }
            else if ("com.dornenex.onepiece.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                s = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");

                // In merge mode a missing old file is only remembered through markNotFound; no
                // error is broadcast for it.
                if (intent.getBooleanExtra("com.dornenex.onepiece.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, s);
                }
                else if ((s != null) && s.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.dornenex.onepiece.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                s = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast; only a
                // failed load of the tracked file is reported.
                if ((!intent.getBooleanExtra("com.dornenex.onepiece.extra.MERGE_AND_DELETE", false)) &&
                    (s != null) && s.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * tagged with another cache file finishes. KEY carries the download source and PATH the local
     * file.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String dataFileUri;
            String localUri;

            action = intent.getAction();

            if ("com.dornenex.onepiece.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                dataFileUri = intent.getStringExtra("com.dornenex.onepiece.extra.KEY");
                if ((dataFileUri != null) && (dataFileUri.length() > 0))
                {
                    localUri = intent.getStringExtra("com.dornenex.onepiece.extra.PATH");

                    // A cancelled PendingIntent is caught and ignored, so the bookkeeping below
                    // still runs.
                    if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false))
                    {
                        PendingIntent pending = intent.getParcelableExtra(AUTOPLAY_PENDING_INTENT_EXTRA);
                        if (pending != null)
                        {
                            try
                            {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // A key still pending here was not settled by FileDownloaderReceiver, because
                    // that receiver settles a download only when it was tagged with the current
                    // file or when the current map has the item; the counter is lowered here
                    // instead. Otherwise the download was settled there, and only the broadcast
                    // goes out.
                    if (isPending(dataFileUri))
                    {
                        if (pendingDownloads != null)
                        {
                            // pendingDownloads is set back to null rather than kept empty, and
                            // isPending and addPendingDownload both handle null.
                            pendingDownloads.remove(dataFileUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(dataFileUri, localUri);

                        // The counter is clamped at zero so an extra result cannot drive it
                        // negative. When it reaches zero the map is saved if changed and
                        // stopForeground(true) also removes the download notification.
                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(dataFileUri, localUri);
                    }
                }
            }
            else if ("com.dornenex.onepiece.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                dataFileUri = intent.getStringExtra("com.dornenex.onepiece.extra.KEY");
                // A cancelled or failed update sends no broadcast of its own; it only settles the
                // pending entry and the counter.
                if ((dataFileUri != null) && (dataFileUri.length() > 0) && isPending(dataFileUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(dataFileUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.dornenex.onepiece.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                dataFileUri = intent.getStringExtra("com.dornenex.onepiece.extra.KEY");
                if ((dataFileUri != null) && (dataFileUri.length() > 0) && isPending(dataFileUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(dataFileUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader runs. isLoadedFile is true when the download was tagged at queue time
     * with the file that is still current. Downloads for other files are still applied to the
     * current map when it has an entry for the source URI.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String dataPath;
            String localPath;
            String dataFileUri;
            long   progressBytes;
            long   totalBytes;
            String filename;
            String errorMessage;
            Notification notification;

            action = intent.getAction();
            String filenameExtra = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
            // queueDownload tags each download with the value of currentFilename at queue time; if
            // the current file changed since then, this comparison is false.
            final boolean isLoadedFile = (filenameExtra != null) && filenameExtra.equals(currentFilename);

            if ("com.dornenex.onepiece.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                dataPath = intent.getStringExtra("com.dornenex.onepiece.extra.FROM_URI");
                // cacheMap is read without a null check here, so these receivers rely on the map
                // that onCreate sets and that stays set until onDestroy unregisters them.
                if ((dataPath != null) && (dataPath.length() > 0) && (isLoadedFile || cacheMap.hasItem(dataPath)))
                {
                    localPath = intent.getStringExtra("com.dornenex.onepiece.extra.TO_PATH");

                    cacheMap.setItemStatus(dataPath, CacheItem.CacheState.DOWNLOADING);

                    // Adding a key that queueDownload has already added changes nothing, as the
                    // pending collection is a set.
                    addPendingDownload(dataPath);

                    Intent broadcaster = new Intent();
                    broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.DOWNLOADING");
                    broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcaster.putExtra("com.dornenex.onepiece.extra.FROM_URI", dataPath);
                    broadcaster.putExtra("com.dornenex.onepiece.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(broadcaster);
                }
            }
            // This test is not chained with else to the one above, but an action can equal only
            // one of the two strings, so at most one of the branches runs.
            if ("com.dornenex.onepiece.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                boolean isUpdating = false;

                dataPath = intent.getStringExtra("com.dornenex.onepiece.extra.FROM_URI");
                if ((dataPath != null) && (dataPath.length() > 0))
                {
                    if (isLoadedFile || cacheMap.hasItem(dataPath))
                    {
                        localPath = intent.getStringExtra("com.dornenex.onepiece.extra.TO_PATH");

                        // The flag set here after a download is cleared again by deleteCached
                        // after the file is removed.
                        cacheMap.setItemFlag(dataPath, true);
                        cacheMap.setItemStatus(dataPath, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false))
                        {
                            PendingIntent pending = intent.getParcelableExtra(AUTOPLAY_PENDING_INTENT_EXTRA);
                            if (pending != null)
                            {
                                try
                                {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // This must be read before the key is removed from pendingDownloads below,
                        // as isPending would then return false.
                        isUpdating = (isLoadedFile || isPending(dataPath));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(dataPath);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Listeners hear of every finished download the current map has, whether
                        // or not it counted against activeDownloads.
                        broadcastDownloaded(dataPath, localPath);

                        if (isUpdating)
                        {
                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater so
                    // the result is recorded in that file. All extras of the received broadcast
                    // are copied onto the updater intent, and the file name, key and path are then
                    // set explicitly; the three must all be non-empty.
                    if (!isLoadedFile)
                    {
                        localPath = intent.getStringExtra("com.dornenex.onepiece.extra.TO_PATH");
                        if ((filenameExtra != null) && !filenameExtra.isEmpty() &&
                            (dataPath != null) && !dataPath.isEmpty() &&
                            (localPath != null) && !localPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.dornenex.onepiece.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA, filenameExtra);
                            updaterIntent.putExtra("com.dornenex.onepiece.extra.KEY", dataPath);
                            updaterIntent.putExtra("com.dornenex.onepiece.extra.PATH", localPath);
                            // ContextCompat starts the updater as a foreground service on Android
                            // 8.0 and later and with a plain service start on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dornenex.onepiece.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                dataPath = intent.getStringExtra("com.dornenex.onepiece.extra.FROM_URI");
                if ((dataPath != null) && (dataPath.length() > 0) && (isLoadedFile || cacheMap.hasItem(dataPath)))
                {
                    progressBytes = intent.getLongExtra("com.dornenex.onepiece.extra.PROGRESS_BYTES", 0);
                    totalBytes = intent.getLongExtra("com.dornenex.onepiece.extra.TOTAL_BYTES", 0);

                    localPath = intent.getStringExtra("com.dornenex.onepiece.extra.TO_PATH");
                    // Only the last path element is shown, split on '/' or else on '\\'; for
                    // example "a/b/song.mp3" shows as "song.mp3", and a path with neither
                    // separator is shown whole.
                    filename = (localPath != null) ? localPath : "";

                    int i = filename.lastIndexOf('/');
                    if (i < 0)
                        i = filename.lastIndexOf('\\');
                    if (i >= 0)
                        filename = filename.substring(i + 1);

                    // The shared builder is reused, so the title, icon and flags set in
                    // getNotificationBuilder stay, and only the text and progress change; the byte
                    // counts are cast to int because setProgress takes int values.
                    notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    // The same id as in startForeground, so each update replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.dornenex.onepiece.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                dataFileUri = intent.getStringExtra("com.dornenex.onepiece.extra.FROM_URI");
                if ((dataFileUri != null) && (dataFileUri.length() > 0) && (isLoadedFile || cacheMap.hasItem(dataFileUri)))
                {
                    cacheMap.setItemStatus(dataFileUri, CacheItem.CacheState.CANCELLED);

                    // A download tagged with the current file is settled even when it is no longer
                    // in the pending set; otherwise only a pending one lowers the counter.
                    if (isLoadedFile || isPending(dataFileUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(dataFileUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dornenex.onepiece.FileDownloader.broadcast.ERROR".equals(action))
            {
                dataFileUri = intent.getStringExtra("com.dornenex.onepiece.extra.FROM_URI");
                if ((dataFileUri != null) && (dataFileUri.length() > 0) && (isLoadedFile || cacheMap.hasItem(dataFileUri)))
                {
                    cacheMap.setItemStatus(dataFileUri, CacheItem.CacheState.ERROR);

                    // The downloader's message travels in the FILE extra here; when there is none,
                    // broadcastError sends FILE as an empty string.
                    errorMessage = intent.getStringExtra("com.dornenex.onepiece.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Intent broadcaster = new Intent();
                        broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.ERROR");
                        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcaster.putExtra("com.dornenex.onepiece.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcaster);
                    }
                    else
                        broadcastError();

                    if (isLoadedFile || isPending(dataFileUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(dataFileUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Public extra names: AUTOPLAY_EXTRA holds a boolean, and AUTOPLAY_PENDING_INTENT_EXTRA a
     * PendingIntent that is sent when the download or update finishes.
     */
    public static final String AUTOPLAY_EXTRA                   = "com.dornenex.onepiece.extra.AUTOPLAY";
    public static final String AUTOPLAY_PENDING_INTENT_EXTRA    = "com.dornenex.onepiece.extra.AUTOPLAY_INTENT";

    /**
     * Tags each download with the cache file that was current when it was queued; the receivers
     * compare it with currentFilename.
     */
    private static final String AUDIO_CACHE_FILENAME_EXTRA      = "com.dornenex.onepiece.extra.AUDIO_CACHE_FILENAME";


    /**
     * Static, so maps survive a destroyed service and are shared with any caller of putCacheMap
     * and getCacheMap. It stays null until the first put, and because ConcurrentHashMap rejects
     * null keys and values, putCacheMap turns a null map into a removal and skips empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * An empty string means no cache file has been chosen; saveIfChanged and startSaving do
     * nothing until a name is set.
     */
    String      currentFilename = "";

    /**
     * Name of the save in flight, or empty when none; set in startSaving, cleared by the saver
     * receiver and in onCreate and onDestroy.
     */
    private String              savingFilename;
    /**
     * Name of the load in flight, or empty when none; startLoading skips a request for the same
     * name.
     */
    private String              loadingFilename;
    /**
     * A load to start once the save in flight has ended; an empty string means nothing is queued.
     */
    private String              queuedFilename = "";
    /**
     * Source URIs with a download in flight; kept null instead of empty once the last one is
     * removed.
     */
    private Set<String>         pendingDownloads;
    /**
     * Downloads started by queueDownload and not yet settled by a receiver; the service stays in
     * the foreground while it is above zero.
     */
    private int                 activeDownloads;

    /**
     * Millisecond timestamps compared by hasChanged: a change is unsaved while lastChangeTime is
     * later than lastSaveTime.
     */
    private long                lastSaveTime;
    private long                lastChangeTime;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private PendingLoadTask.Callback statusListener;

    private NotificationManager notificationManager;
    /**
     * Built once on first use and then reused, so each progress update changes the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every broadcast sent or received by this service goes through it and stays
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored; the registry
     * is created on the first put.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        return ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) ?
            cacheMaps.get(filename) :
            null;
    }

    /**
     * filename must not be null, because length() is called on it. An empty name returns false.
     */
    static boolean wasNotFound(final Context context, final String filename)
    {
        boolean result = false;

        if (filename.length() > 0)
        {
            // Preferences file and key prefix must match the ones markNotFound writes, or the flag
            // is never seen.
            final SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null)
                result = pref.getBoolean("notfound_" + filename, false);
        }

        return result;
    }

    /**
     * Writes "notfound_" plus the name as true; apply() saves to disk in the background and
     * returns at once.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            final SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null)
            {
                final SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly later: a change and a save in the same millisecond, say both at 1000, count as no
     * change.
     */
    private boolean hasChanged()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current map under currentFilename; with an empty name or a null map, startSaving
     * does nothing.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            final String filename = currentFilename;

            startSaving(filename, cacheMap);
        }
    }

    /**
     * The saver intent carries only the file name, so the map is stored in the static registry
     * under that name before the start. A second save of the same name while one is in flight is
     * dropped, not queued, and a different name replaces savingFilename.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if ((filename != null) && (filename.length() > 0) &&
            (cacheMap != null))
        {
            if (!filename.equals(savingFilename))
            {
                Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                saver.putExtra("com.dornenex.onepiece.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, saver);
            }
        }
    }

    /**
     * Starts AudioCacheLoader with a plain service start; the result comes back to
     * AudioCacheLoaderReceiver. A request for the name already loading is ignored.
     */
    final void startLoading(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (!filename.equals(loadingFilename))
            {
                Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra("com.dornenex.onepiece.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loader);

                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * The "audio_cache" channel used here is created in onCreate on Android 8.0 and later; ongoing
     * and alert-once keep it as a quiet, persistent progress notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use, since the receivers null it out when it becomes empty.
     */
    private void addPendingDownload(String filename)
    {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(filename);
    }

    /**
     * Attached to every map this service adopts. Each status change updates lastChangeTime, so
     * saveIfChanged will write the map, and it is broadcast with the state's enum name as a
     * string.
     */
    private PendingLoadTask.Callback statusCallback = new PendingLoadTask.Callback()
    {
        @Override
        public final void onStatusChange(String filename, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcaster = new Intent();
            broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.STATUS_CHANGE");
            broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.putExtra("com.dornenex.onepiece.extra.STATUS", status.name());
            broadcaster.putExtra("com.dornenex.onepiece.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(broadcaster);

            if (statusListener != null)
                statusListener.onStatusChange(filename, status);
        }
    };

    /**
     * Reports a deletion of a map entry's file: DELETED on success, or an ERROR with a text naming
     * the path on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onFileDeleteComplete(String filename, String path, boolean success)
        {
            if (success)
                broadcastDeleted(filename, path);
            else
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Instance initializers run in declaration order, so deleteCallback above is already set here;
     * statusCallback is attached in onCreate.
     */
    AudioCacheMap               cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Each AudioCache broadcast adds CATEGORY_DEFAULT, so a receiver's filter must list that
     * category as well as the action to get it.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcaster = new Intent();
        broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.DOWNLOADED");
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.putExtra("com.dornenex.onepiece.extra.FROM_URI", fromUri);
        broadcaster.putExtra("com.dornenex.onepiece.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcaster);
    }

    /**
     * Sends an error with an empty FILE extra and no message; broadcastErrorMessage below carries
     * both.
     */
    final void broadcastError()
    {
        Intent broadcaster = new Intent();
        broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.ERROR");
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.putExtra("com.dornenex.onepiece.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcaster);
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        Intent broadcaster = new Intent();
        broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.ERROR");
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.putExtra("com.dornenex.onepiece.extra.ERROR_MESSAGE", message);
        broadcaster.putExtra("com.dornenex.onepiece.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcaster);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcaster = new Intent();
        broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.DELETED");
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.putExtra("com.dornenex.onepiece.extra.FROM_URI", fromUri);
        broadcaster.putExtra("com.dornenex.onepiece.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcaster);
    }

    final void broadcastCancelled(final String filename)
    {
        Intent broadcaster = new Intent();
        broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.CANCELLED");
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.putExtra("com.dornenex.onepiece.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcaster);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcaster = new Intent();
        broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.LOADED");
        broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.putExtra("com.dornenex.onepiece.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcaster);
    }


    /**
     * False whenever the set is null, which is also how an empty set is kept.
     */
    final boolean isPending(String filename)
    {
        return ((pendingDownloads != null) &&
                (filename != null) &&
                pendingDownloads.contains(filename));
    }

    /**
     * With no map in the registry for the name, an empty map is registered and a load is started.
     * Otherwise the stored map is adopted, gets this service's callbacks and, when includePrevious
     * is set and it differs, absorbs the old current map. currentFilename is set in the same call,
     * so a later LOADED for this name already matches it.
     */
    final void setCurrentFile(String filename, boolean includePrevious)
    {
        AudioCacheMap currentMap = getCacheMap(filename);
        if (currentMap == null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(filename, cacheMap);

            startLoading(filename);
        }
        else
        {
            currentMap.deleteCallback = deleteCallback;
            currentMap.statusCallback = statusCallback;

            if (includePrevious && (cacheMap != null) && (currentMap != cacheMap))
                currentMap.mergeFrom(cacheMap);

            cacheMap = currentMap;
        }

        currentFilename = filename;
    }

    /**
     * These delegates do nothing, or return a default, empty string or false, once onDestroy has
     * set cacheMap to null.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setItemStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (cacheMap != null)
            cacheMap.setItemFlag(key, flag);
    }

    public final CacheItem getItem(String key)
    {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.getDefault();
    }

    public final String getLocalPath(String key)
    {
        return (cacheMap != null) ? cacheMap.getLocalPath(key) : "";
    }

    public final boolean hasItem(String key)
    {
        return (cacheMap != null) ? cacheMap.hasItem(key) : false;
    }

    public final boolean isInCache(String key)
    {
        return (cacheMap != null) ? cacheMap.isInCache(key) : false;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started. Returns false when the key is empty, there is no map, or NetworkUtils
     * reports no connection.
     */
    public final boolean queueDownload(String key, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(key))
            return true;

        if ((cacheMap != null) &&
            (key != null) && (key.length() > 0))
        {
            // An entry counted as cached is reused only if its file still exists; otherwise, or
            // with forceDownload, the code goes on to download it again.
            if (!forceDownload &&
                cacheMap.isInCache(key))
            {
                String localPath = cacheMap.getLocalPath(key);
                File localFile = new File(localPath);
                if (localFile.exists())
                {
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);

                    Intent broadcaster = new Intent();
                    broadcaster.setAction("com.dornenex.onepiece.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcaster.putExtra("com.dornenex.onepiece.extra.FROM_URI", key);
                    broadcaster.putExtra("com.dornenex.onepiece.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(broadcaster);

                    return true;
                }
            }

            if (NetworkUtils.isOnline())
            {
                Notification notification;
                notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

                // The counter and the foreground notification go up together, only for a download
                // that starts. The receivers lower the counter and drop foreground when it reaches
                // zero.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setItemStatus(key, CacheItem.CacheState.QUEUED);

                // Makes sure the map's directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                new File(cacheMap.getDirectoryPath()).mkdirs();

                String nomedia = cacheMap.getNoMediaPath(key);
                cacheMap.setNoMediaPath(key, nomedia);
    
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.dornenex.onepiece.extra.FROM_URI", key);
                intent.putExtra("com.dornenex.onepiece.extra.TO_PATH", cacheMap.getLocalPath(key));
                intent.putExtra("com.dornenex.onepiece.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AUTOPLAY_EXTRA, autoplay);
    
                // This tag lets FileDownloaderReceiver tell whether the current file has changed
                // by the time the download finishes.
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFilename);
                intent.putExtra("com.dornenex.onepiece.extra.TIMESTAMP", System.currentTimeMillis());
    
                if (autoplayIntent != null)
                    intent.putExtra(AUTOPLAY_PENDING_INTENT_EXTRA, autoplayIntent);
    
                intent.putExtra("com.dornenex.onepiece.extra.OVERWRITE", false);
    
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.dornenex.onepiece.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
    
                startService(intent);
    
                // The key joins the pending set right after the start, so a repeat call for it
                // returns true at the top without starting another download.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    /**
     * A plain download: uses the cache when possible, and sets no autoplay.
     */
    public final boolean download(String key)
    {
        return queueDownload(key, false, false, null);
    }

    /**
     * Returns true once the checks pass, even though an existing file is deleted in the background
     * and the outcome is only broadcast later. If the file is already gone, the entry is reset at
     * once and no DELETED broadcast is sent.
     */
    public final boolean deleteCached(String key)
    {
        boolean result = false;

        if ((cacheMap != null) &&
            (key != null) && (key.length() > 0) &&
            NetworkUtils.isOnline() &&
            cacheMap.isInCache(key))
        {
            final String path = cacheMap.getLocalPath(key);
            if ((path != null) && (path.length() > 0))
            {
                if (new File(path).exists())
                {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public final void onDeleteComplete(boolean success)
                        {
                            if (success)
                            {
                                // The delegates, as the map is gone once the service is destroyed.
                                setItemFlag(key, false);
                                setItemStatus(key, CacheItem.CacheState.READY);

                                broadcastDeleted(key, path);
                            }
                            else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                }
                else
                {
                    cacheMap.setItemFlag(key, false);
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                }
            }

            result = true;
        }

        return result;
    }

    // Service methods

    @Override
    public void onCreate()
    {
        // Runs once per service instance, before any start command or bind, so every field the
        // receivers and methods rely on is set here.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // A shared empty map is replaced so statusCallback is not set on that instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP))
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusCallback = statusCallback;

        // Each receiver is created and registered only once; onDestroy unregisters it and sets it
        // back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.dornenex.onepiece.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dornenex.onepiece.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dornenex.onepiece.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dornenex.onepiece.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dornenex.onepiece.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.dornenex.onepiece.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dornenex.onepiece.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dornenex.onepiece.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            saverReceiver = new AudioCacheSaverReceiver();
    
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Tracking starts empty, so no save or load counts as in flight after a restart.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.dornenex.onepiece.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dornenex.onepiece.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dornenex.onepiece.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dornenex.onepiece.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            loaderReceiver = new AudioCacheLoaderReceiver();
    
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.dornenex.onepiece.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dornenex.onepiece.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dornenex.onepiece.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            updaterReceiver = new AudioCacheUpdaterReceiver();
    
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no late result can change the map while the service
        // tears down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared just above, so this save is not skipped by startSaving's
        // same-name check.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map stays in the static registry after this service is gone, so its callbacks
            // are detached to keep it from calling back into the destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        IBinder binder = new ServiceBinder<AudioCacheService>(AudioCacheService.this);
        return binder;
    }

    /**
     * Returning true asks Android to call onRebind for a later bind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system
     * does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.dornenex.onepiece.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.dornenex.onepiece.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
            {
                // An empty FILENAME falls back to the current file; with neither, startSaving
                // ignores the empty name.
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.dornenex.onepiece.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save is skipped unless hasChanged is true; without it the
            // map is saved every time.
            if (!onlyIfChanged || hasChanged())
                saveCache(filename);
        }
        else if (action.equals("com.dornenex.onepiece.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dornenex.onepiece.extra.FILENAME");

            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }

            startLoading(filename);
        }
        else if (action.equals("com.dornenex.onepiece.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.dornenex.onepiece.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.dornenex.onepiece.extra.FROM_URI");
            // The OVERWRITE extra here becomes forceDownload, which skips the cache check in
            // queueDownload.
            boolean forceDownload = intent.getBooleanExtra("com.dornenex.onepiece.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_PENDING_INTENT_EXTRA);

            queueDownload(key, forceDownload, autoplay, pendingIntent);
        }
        else if (action.equals("com.dornenex.onepiece.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.dornenex.onepiece.extra.FROM_URI");

            deleteCached(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    final void saveCache(final String filename)
    {
        startSaving(filename, cacheMap);
    }
}
