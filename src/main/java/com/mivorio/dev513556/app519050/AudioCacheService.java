/*
 * Keeps a map from audio URIs to cached files, starts downloads into that cache, and reports every
 * outcome as a local broadcast. download() marks an item QUEUED, hands the transfer to
 * FileDownloader and records the URI as pending. FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver then update the map, broadcast the result and call
 * finishActiveDownload(), which ends the foreground notification and saves the map once the last
 * transfer ends. Maps are persisted by separate loader and saver services that reach them by cache
 * file name through the static cacheMaps registry. savingFileName and loadingFileName each let
 * only one save or load per name run at a time.
 */
package com.mivorio.dev513556.app519050;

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
import android.support.v4.util.ArraySet;

import com.mivorio.dev513556.app519050.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every cache query and update goes through the cache field. That field is the map of the cache
 * file named by currentFileName, or a map not yet tied to any file while that name is empty.
 */
public class AudioCacheService extends Service implements TrackInfoHolder {
    private static final String ACTION_START = "com.mivorio.dev513556.app519050.AudioCache.action.START";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev513556.app519050.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev513556.app519050.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev513556.app519050.AudioCache.action.SET_ITEM";
    private static final String ACTION_DELETE = "com.mivorio.dev513556.app519050.AudioCache.action.DELETE";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD";
    private static final String PREF_FILE_NAME = "AudioCacheService";
    /**
     * Shared by all instances and by the loader, saver and updater services, keyed by cache file
     * name. putCache() creates it lazily as a ConcurrentHashMap, so it stays null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // region Broadcasts

    public static final String BROADCAST_LOADED = "com.mivorio.dev513556.app519050.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev513556.app519050.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev513556.app519050.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev513556.app519050.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.mivorio.dev513556.app519050.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev513556.app519050.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev513556.app519050.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev513556.app519050.AudioCache.broadcast.STATUS_CHANGE";

    // endregion

    private AudioCacheMap cache;
    /**
     * An empty name means no cache file has been chosen yet. switchCache() treats that case as the
     * first selection and merges the unnamed map into the one it loads.
     */
    private String currentFileName = "";
    /**
     * Name of the save now in flight, or "". saveCache() drops a request for this name, and any
     * reply from the saver for the name clears it.
     */
    private String savingFileName;
    /**
     * Name of the load now in flight, or "". loadCache() drops a second request for it, and the
     * loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply for the current name clears it.
     */
    private String loadingFileName;
    /**
     * When this holds a name, the load for it runs as soon as the pending save settles.
     * loadCache() and a matching LOADED clear it.
     */
    private String queuedLoadFileName = "";
    /**
     * hasChanges() compares the two timestamps. Status changes and completed loads stamp
     * lastChangeTime, and the saver's SAVED reply stamps lastSaveTime. For example, a change at
     * 5000 ms after a save at 4000 ms counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When set, it receives every status change after the local broadcast has gone out.
     */
    private StatusListener externalStatusListener;

    /**
     * Attached to every map this service creates or adopts. It turns each file removal the map
     * reports into DELETED on success, or into ERROR carrying the path on failure.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String fileName, String path, boolean result) {
            if (result) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Stamping lastChangeTime here is what makes hasChanges() true, so saveCurrent() and
     * ONLY_IF_CHANGED saves pick up status edits. The status travels as the enum's name() string.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PARAM_STATUS, status.name());
            intent.putExtra(PARAM_FILE, fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Each receiver is created and registered once in onCreate(). onDestroy() unregisters it and
     * resets it to null, so null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // region Foreground

    private static final int AUDIO_DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * The URIs that have a download in flight. It is null rather than empty when none remain,
     * which is why every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * showForeground() raises this count and finishActiveDownload() lowers it. The foreground
     * notification is dropped when the count reaches zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * download() pairs each call with a finishActiveDownload(): at once on an early return, or
     * later when a receiver reports that the pending download has ended.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Built once and then reused, so progress updates keep the same title, icon and channel. The
     * "audio_cache" channel must match the one onCreate() creates on Android O and later. Ongoing
     * plus alert-once keeps repeated progress notifications silent.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Uses an ArraySet, which is compact for the few URIs that are usually in flight. Adding a URI
     * twice keeps a single entry.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Dropping the set when its last URI is removed keeps "no pending downloads" equal to null.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * A null URI is never pending, so callers can pass an extra value straight through.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Both the downloader and updater receivers can report the end of a download, and DOWNLOADING
     * can mark a URI pending without a matching showForeground(). Clamping at zero keeps the count
     * from going negative. For example, a count of 1 with two finishes ends at 0 rather than -1.
     */
    private void finishActiveDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The map is saved before the foreground state ends, so the save starts while the
            // service is still foreground. saveCurrent() does nothing when no change is newer than
            // the last save. stopForeground(true) also removes the notification.
            saveCurrent();
            stopForeground(true);
        }
    }

    // endregion

    // region Cache

    public final void setCached(String uri, boolean cached) {
        // Only onDestroy() sets cache to null, so after teardown these setters do nothing and the
        // getters below return empty values.
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    public final void setState(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgress(String uri, int operation) {
        if (cache != null) {
            cache.setOperation(uri, operation);
        }
    }

    public final void setOperationStatus(String uri, int operation, CacheState status) {
        if (cache != null) {
            cache.setOperationStatus(uri, operation, status);
        }
    }

    /**
     * Without a map, getCacheItem returns CacheItem.empty() rather than null, and the string getters
     * return "".
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        } else {
            return "";
        }
    }

    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        } else {
            return "";
        }
    }

    /**
     * The constructor runs before onCreate(), so it attaches only the removal listener. onCreate()
     * adds the status listener.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(), removalListener);
    }

    /**
     * The capacity handed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, so a caller can unregister a
     * name by passing null.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(fileName);
            }
        }
        return cache;
    }

    /**
     * Stores a "notfound_" flag for the name in private preferences. mergeCache() checks that flag
     * and never asks the loader again for a flagged name. apply() writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // The key is the name with a prefix, so each cache file has its own flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under its name before the saver starts, so AudioCacheSaver can find it
     * by that name. A request for a name already being saved is dropped until the saver replies.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            intent.putExtra(PARAM_FILENAME, fileName);
            // Set before the service starts, so a second call in the same moment is dropped by the
            // check above.
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String fileName) {
        saveCache(fileName, cache);
    }

    /**
     * AudioCacheLoader replies through AudioCacheLoaderReceiver. Only a LOADED for the current
     * name, or one flagged MERGE_AND_DELETE, changes the map.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(PARAM_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map is registered and a load is
     * requested for it. With a registered map, that map is adopted, and if setCurrent is true the
     * present map's entries are merged into it first. Examples: the first switchCache() and a
     * LOADED for the current name pass true, while a later switch passes false.
     */
    private void setCurrent(String fileName, boolean setCurrent) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), removalListener);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            loadCache(fileName);
        } else {
            // Adopted maps may have been registered elsewhere without listeners, so both are
            // reattached before the map becomes current.
            newCache.removalListener = removalListener;
            newCache.statusListener = statusListener;
            // The merge is skipped when the registered map is already the current one, since
            // merging a map into itself would add nothing.
            if (setCurrent && cache != null) {
                if (newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        // Updated on both paths, including the path that is still waiting for its load.
        currentFileName = fileName;
    }

    /**
     * Only runs for a name other than the current one whose map is registered. The other file's
     * map absorbs the current entries, becomes current and is re-registered under currentFileName.
     * The other file is then deleted in the background and flagged not-found, and its registry
     * entry is dropped. Returns false when nothing was registered under the name.
     */
    private boolean mergeAndDeleteCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap existingCache = getCache(fileName);
            if (existingCache != null) {
                if (existingCache != null) {
                    existingCache.removalListener = removalListener;
                    existingCache.statusListener = statusListener;
                    // Merging into existingCache keeps the entries it loaded and adds those of the
                    // current map.
                    if (existingCache != cache && cache != null) {
                        existingCache.mergeFrom(cache);
                    }
                    cache = existingCache;
                    // Registering the adopted map under the current name means the next save
                    // writes the merged entries to the current file.
                    putCache(currentFileName, cache);
                }
                // getFileStreamPath() resolves the name inside the app's private files directory,
                // where the cache files are kept.
                File cacheFile = getFileStreamPath(fileName);
                final String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {
                            // the result of deleting the merged cache file is ignored
                        }
                    }).execute(cachePath);
                }
                // Flagging the name stops mergeCache() from asking the loader for a file that is
                // about to be deleted.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                }
                // The caller stamps lastChangeTime on true, so the merged map counts as unsaved.
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the saver entirely when no status change or load is newer than the last completed
     * save.
     */
    private void saveCurrent() {
        if (hasChanges()) {
            long now = System.currentTimeMillis();
            saveCache(currentFileName, cache);
        }
    }

    /**
     * Both timestamps start at 0, so no save is needed until the first change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // endregion

    // region Downloads

    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returns true when the URI is already pending, when a valid cached file exists, or when a
        // download was started. Returns false when offline, when there is no map, or when the URI
        // is null or empty. A URI already pending is not started again.
        if (isPending(uri)) {
            return true;
        }
        // Entering the foreground before any check keeps the active-download count paired with the
        // finishActiveDownload() calls on every early return below.
        showForeground(notificationBuilder().setContentText("").build());
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                // The cached flag alone is not enough. The file must still exist on disk, or the
                // item is downloaded again.
                if (cache.isCached(uri)) {
                    String cachePath = cache.getPath(uri);
                    if (new File(cachePath).exists()) {
                        cache.setStatus(uri, CacheState.READY);
                        broadcastAlreadyCached(uri, cachePath);
                        finishActiveDownload();
                        return true;
                    }
                }
            }
            // A failed connection check returns false at once, after undoing the foreground count.
            if (!NetworkState.isConnected()) {
                finishActiveDownload();
                return false;
            }
            // QUEUED is set before the downloader starts, so cancelDownload() can act on it right
            // away.
            cache.setStatus(uri, CacheState.QUEUED);
            // Creates the cache directory if needed. The result is ignored, since mkdirs() also
            // returns false for a directory that already exists.
            new File(cache.getDirectory()).mkdirs();
            // The new file name is stored before getPath() is read, so TO_PATH below points at the
            // file this download will write.
            String downloadFileName = cache.createFileName(uri);
            cache.setFileName(uri, downloadFileName);
            // FileDownloader reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR back to
            // FileDownloaderReceiver, using the extras set here.
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(PARAM_FROM_URI, uri);
            intent.putExtra(PARAM_TO_PATH, cache.getPath(uri));
            intent.putExtra("com.mivorio.dev513556.app519050.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", autoPlay);
            // The receiver compares this name with currentFileName. A download that ends after the
            // cache has been switched is then recorded in its own file through the updater.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            intent.putExtra("com.mivorio.dev513556.app519050.extra.OVERWRITE", false);
            // Responses served as text/html are listed as unacceptable, so a web page is not
            // stored as audio.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev513556.app519050.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // The URI is marked pending only after the service starts, and later calls are then
            // answered from isPending().
            startService(intent);
            addPending(uri);
            return true;
        }
        finishActiveDownload();
        return false;
    }

    /**
     * A plain background download that keeps an existing cached file and does not autoplay.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED reply later sets
     * the status and ends the pending download.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState status = cache.getStatus(uri);
            // For example, an item in ERROR or READY state gets no cancel request at all.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev513556.app519050.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(PARAM_FROM_URI, uri);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item once connected, even when its path is empty and nothing is
     * removed. Returns false when offline, when the item is not cached, or when the map or URI is
     * missing. An existing file is deleted in the background, and the callback updates the map and
     * broadcasts the result.
     */
    public final boolean delete(final String uri) {
        boolean handled = false;
        if (cache != null && uri != null && uri.length() > 0) {
            // When offline, nothing is deleted and the method returns false.
            if (NetworkState.isConnected()) {
                if (cache.isCached(uri)) {
                    final String pathName = cache.getPath(uri);
                    if (pathName != null && pathName.length() > 0) {
                        File pathFile = new File(pathName);
                        // A file that is already gone is treated as deleted: the item is cleared
                        // at once and no broadcast is sent.
                        if (pathFile.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean result) {
                                    if (result) {
                                        cache.setCached(uri, false);
                                        cache.setStatus(uri, CacheState.READY);
                                        broadcastDeleted(uri, pathName);
                                    } else {
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, pathName));
                                    }}});
                            deleter.execute(pathName);
                        } else {
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheState.READY);
                        }
                    }
                    // Reached for any cached item, whether or not a deletion was started.
                    handled = true;
                }
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Used for downloads that finish while another cache file is current. AudioCacheUpdater writes
     * the result into that file and replies through AudioCacheUpdaterReceiver. All three strings
     * must be non-empty, or nothing is sent.
     */
    private void queueCacheUpdate(String cacheFileName, String key, String path, Intent source) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // The downloader's extras, such as autoplay and its PendingIntent, are copied
                // first. The explicit puts below then override any extras with the same names.
                intent.putExtras(source.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.KEY", key);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The full path of a file name taken from a CacheItem.
     */
    public final String getCachePath(String fileName) {
        // Resolves the name against the current map's directory.
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    /**
     * Asks the loader to read the named file with MERGE_AND_DELETE set. A LOADED reply then runs
     * mergeAndDeleteCache(). Names flagged by markNotFound() and the current name are skipped.
     */
    public final void mergeCache(String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            int max = fileName.length();
            if (max > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    // A missing flag reads as false, so a name is requested until a merge or a
                    // FILE_NOT_FOUND reply flags it.
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                } else {
                    notFound = false;
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(PARAM_FILENAME, fileName);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switching to the current name does nothing. With a current name, its map is registered and
     * saved, and the new name's map is adopted without merging. With no current name yet, the
     * unnamed map's entries are merged into the new one.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else {
                    // The save is requested before the switch, so the outgoing map is registered
                    // under its old name while AudioCacheSaver reads it.
                    if (currentFileName != null && currentFileName.length() > 0) {
                        putCache(currentFileName, cache);
                        saveCache(currentFileName);
                    } else {
                        setCurrent(fileName, true);
                        return;
                    }
                }
            }
            // Also reached when there is no map at all, in which case setCurrent() creates or
            // adopts one.
            setCurrent(fileName, false);
        }
    }

    // endregion

    // region Service plumbing

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder built around this instance, so bound clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind() when clients bind again, rather than
        // onBind().
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper and receiver registration uses this manager without a null check,
        // so it must be set first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id must match the one in notificationBuilder(). The channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor's map is normally still here. The check also replaces a missing map or
        // the shared EMPTY one, so the listener is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), removalListener);
        }
        cache.statusListener = statusListener;
        // Each filter lists exactly the actions its receiver's onReceive() branches on.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev513556.app519050.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a service that is just starting, so the guard is
                // reset.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the load guard for the same reason as the save guard.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev513556.app519050.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is cleared, so no late broadcast can reach a
        // null cache.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save is requested after the saver receiver is gone, so its reply is not handled by
        // this instance.
        saveCurrent();
        // The map can outlive the service in the static registry, so its listeners are detached to
        // stop callbacks into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
            cache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START and ACTION_SET_ITEM only make sure the service is running. START_NOT_STICKY
        // means the system does not restart the service after killing it.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(PARAM_FILENAME);
            // A save request with no name falls back to the current cache file.
            if( (fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges() is true, for example
            // when lastChangeTime is 5000 and lastSaveTime is 4000.
            boolean onlyIfChanges = intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanges || hasChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(PARAM_FILENAME);
            if( (fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // An empty name stays empty only when no cache file is current, and loadCache() then
            // ignores it.
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(PARAM_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed on to the downloader and fired when the
            // download completes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(PARAM_FROM_URI);
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // endregion

    // region Broadcasting

    LocalBroadcastManager localBroadcastManager;

    /**
     * Sent for both current-cache completions and updater-recorded completions, carrying the URI
     * and the stored path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FROM_URI, uri);
        intent.putExtra(PARAM_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FROM_URI, uri);
        intent.putExtra(PARAM_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FROM_URI, uri);
        intent.putExtra(PARAM_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The form without a message, used for saver, loader and downloader failures that carry no
     * text. The FILE extra is "".
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the failing URI or file name in FILE and a readable message.
     */
    final void broadcastError(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_ERROR_MESSAGE, message);
        intent.putExtra(PARAM_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the saver's replies only for the name in savingFileName. Any outcome clears the
     * guard and then starts a queued load, since the load waits for the save to settle.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a SAVED reply stamps lastSaveTime, so a cancelled or failed save still
                    // leaves hasChanges() true.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(PARAM_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The queued load starts only after savingFileName is cleared, so a new save
                    // is not blocked while it runs.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED reply with MERGE_AND_DELETE folds another cache file into the current one. A LOADED
     * reply for the current name adopts the loaded map. A LOADED reply for any other name is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(PARAM_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.MERGE_AND_DELETE", false);
                    // For merges, the stamp and broadcast happen only when a map was registered
                    // under the name and a merge took place.
                    if (merge) {
                        if (mergeAndDeleteCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        setCurrent(fileName, true);
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // The guard is cleared here, after the map is adopted and the broadcast is
                        // sent.
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                // CANCELLED is reported only for the load this service is waiting on.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                // A missing file during a merge is flagged, so mergeCache() won't request it
                // again. A missing current file is reported as an error.
                boolean merge = intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev513556.app519050.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                boolean merge = intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.MERGE_AND_DELETE", false);
                // Failed merges are dropped without a broadcast. Only a failed load of the awaited
                // name is reported.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads that AudioCacheUpdater recorded in a cache file other than the
     * current one. SAVED fires the autoplay intent if requested and broadcasts DOWNLOADED. Every
     * outcome ends the download if it is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT arrive here because queueCacheUpdate() copied
                    // the downloader's extras.
                    if (intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. The foreground count is lowered only for
                    // a URI still marked pending.
                    boolean pending = isPending(key);
                    if (pending) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishActiveDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishActiveDownload();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles every downloader event. An event is processed when the download belongs to the
     * current cache file, or when the current map already holds the URI. A DOWNLOADED event for
     * another cache file is also passed to the updater, so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The name download() attached, which tells which cache file was current when the
            // download started.
            final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download started under one cache file that ends after a switch to
            // another has isCurrentCache false.
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.mivorio.dev513556.app519050.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(PARAM_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // The receiver is unregistered in onDestroy() before cache is cleared, so the
                    // hasItem() fallback always has a map.
                    boolean process = isCurrentCache;
                    if (!process) {
                        process = cache.hasItem(uri);
                    }
                    if (process) {
                        final String path = intent.getStringExtra(PARAM_TO_PATH);
                        cache.setStatus(uri, CacheState.DOWNLOADING);
                        // Marking the URI pending here lets its later completion end it, even when
                        // download() did not add it.
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(PARAM_FROM_URI, uri);
                        downloadingIntent.putExtra(PARAM_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This chain is separate from the DOWNLOADING check above, but an intent has one
            // action, so at most one branch runs.
            if ("com.mivorio.dev513556.app519050.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(PARAM_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean process = isCurrentCache;
                    if (!process) {
                        process = cache.hasItem(uri);
                    }
                    if (process) {
                        // The map is updated before the autoplay intent fires, so the player sees
                        // the item as cached.
                        final String path = intent.getStringExtra(PARAM_TO_PATH);
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Current-cache completions count as pending even if the set lost the URI.
                        // The clamp in finishActiveDownload() absorbs any extra decrement.
                        boolean pending = isCurrentCache || isPending(uri);
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        if (pending) {
                            finishActiveDownload();
                        }
                    }
                    // downloads for another cache file are recorded in that file
                    if (!isCurrentCache) {
                        // Runs even when the current map also processed the event, so the
                        // download's own cache file is updated too.
                        final String path = intent.getStringExtra(PARAM_TO_PATH);
                        queueCacheUpdate(cacheFileName, uri, path, intent);
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra(PARAM_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean process = isCurrentCache;
                    if (!process) {
                        process = cache.hasItem(uri);
                    }
                    if (process) {
                        // Missing extras default to 0. The values are cast to int for
                        // setProgress(). For example, 2048 bytes of 8192 shows a quarter-full bar.
                        long bytes = intent.getLongExtra("com.mivorio.dev513556.app519050.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev513556.app519050.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra(PARAM_TO_PATH);
                        String fileName = "";
                        if (path != null) {
                            // Only the last path segment is shown. For example, "/music/track.mp3"
                            // becomes "track.mp3".
                            fileName = fileNameOf(path);
                        }
                        // Posting under the foreground notification's id replaces it in place
                        // rather than adding a new one.
                        Notification notification = notificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)bytes, false)
                                .build();
                        notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION_ID, notification);
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(PARAM_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean process = isCurrentCache;
                    if (!process) {
                        process = cache.hasItem(uri);
                    }
                    if (process) {
                        // The CANCELLED status reaches listeners through the map's status
                        // listener. No separate CANCELLED broadcast is sent for downloads.
                        cache.setStatus(uri, CacheState.CANCELLED);
                        // Uses the same pending rule as DOWNLOADED: current-cache events always
                        // end one active download.
                        boolean pending = isCurrentCache || isPending(uri);
                        if (pending) {
                            removePending(uri);
                            finishActiveDownload();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(PARAM_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean process = isCurrentCache;
                    if (!process) {
                        process = cache.hasItem(uri);
                    }
                    if (process) {
                        cache.setStatus(uri, CacheState.ERROR);
                        // The downloader's message is passed on when present. Otherwise the
                        // generic error without a message is sent.
                        final String error = intent.getStringExtra(PARAM_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(PARAM_ERROR_MESSAGE, error);
                            errorIntent.putExtra(PARAM_FILE, uri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Failed downloads end their pending state the same way cancelled ones do.
                        boolean pending = isCurrentCache || isPending(uri);
                        if (pending) {
                            removePending(uri);
                            finishActiveDownload();
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Parameters

    public static final String PARAM_FROM_URI = "com.mivorio.dev513556.app519050.extra.FROM_URI";
    public static final String PARAM_TO_PATH = "com.mivorio.dev513556.app519050.extra.TO_PATH";
    public static final String PARAM_FILE = "com.mivorio.dev513556.app519050.extra.FILE";
    /**
     * Names a cache file in load, save, loaded, saved and cancelled messages.
     */
    public static final String PARAM_FILENAME = "com.mivorio.dev513556.app519050.extra.FILENAME";
    public static final String PARAM_ERROR_MESSAGE = "com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE";
    public static final String PARAM_STATUS = "com.mivorio.dev513556.app519050.extra.STATUS";

    /**
     * Carries the cache file name that was current when a download started, through the downloader
     * and the updater and back.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev513556.app519050.extra.AUDIO_CACHE_FILENAME";

    // endregion

    // region Utilities

    static String fileNameOf(String path) {
        // A null path gives "".
        if (path == null) {
            return "";
        }
        // A backslash is looked for only when the path has no forward slash. For example,
        // "C:\\m\\t.mp3" gives "t.mp3", while "a/b\\c" gives "b\\c".
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        // With no separator the whole path is returned. A trailing separator, as in "dir/", gives
        // "".
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    // endregion
}
