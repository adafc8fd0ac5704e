/*
 * Keeps the map of cached audio items for one active cache file and drives its downloads, loads
 * and saves by starting other services, then relays their results as local broadcasts. Requests
 * arrive as start intents through onStartCommand or as direct calls through AudioCacheApi.
 * Downloads go to FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader, and results
 * for a cache file other than the current one go to AudioCacheUpdater. Four inner receivers,
 * registered in onCreate and removed in onDestroy, update cacheMap, pendingDownloads and
 * activeDownloads from those services' broadcasts. A static registry hands maps around by file
 * name, lastChangeTime against lastSaveTime decides whether a save is needed, and the service
 * stays in the foreground while activeDownloads is above zero.
 */
package com.melrotor.songs.lasthits;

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

import com.melrotor.songs.lasthits.AudioCacheMap.DeleteListener;
import com.melrotor.songs.lasthits.CacheItem.CacheState;
import com.melrotor.songs.lasthits.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry from cache file name to its AudioCacheMap, static so it is shared by all instances;
     * it stays null until the first registerCacheMap call with a non-empty name. startSaving
     * registers the map and puts only the name in its intent, so a reader of that intent reaches
     * the map through getCacheMap. closeCache leaves entries in place; entries go only when
     * registerCacheMap gets a null map or when the loader receiver drops a merged file.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Set in onCreate; every broadcast sent and received here goes through this app-local manager,
     * so none of them leave the process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Extra listener that gets each status change after the STATUS_CHANGE broadcast has gone out;
     * null means none.
     */
    private StatusListener statusListener;
    /**
     * Name of the cache file whose map is cacheMap, or empty after closeCache. Save and load
     * requests without a name fall back to it, and each download is tagged with it.
     * FileDownloaderReceiver compares against it to tell its own results from another file's.
     */
    String currentFilename = "";
    /**
     * File to load once the running save ends: each saver result for savingFilename, whether
     * SAVED, CANCELLED or ERROR, loads it and clears it. loadCache also clears it when it starts
     * that same name directly.
     */
    private String queuedFilename = "";
    /**
     * URIs with a download started here or reported as DOWNLOADING by the downloader. It is kept
     * null rather than empty: every removal sets it back to null when the last URI goes, and
     * addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. Each end path decrements it and
     * clamps it at zero, and stopForeground runs when it reaches zero.
     */
    private int activeDownloads;
    /**
     * A change is pending while lastChangeTime is later than lastSaveTime, both in wall-clock
     * milliseconds. lastSaveTime is the time the last acknowledged save started. For example, a
     * save started at 1500 leaves a change at 1000 saved, while a change at 1600, made as that
     * save ran, stays pending.
     */
    private long lastSaveTime;
    /**
     * Stamped by each status change of the active map and by each finished load or merge.
     */
    private long lastChangeTime;
    /** When the save of savingFilename started. */
    private long savingStartTime;
    /**
     * Name of the save in progress, empty when none. startSaving starts no second save of the same
     * name while it is set, and the saver receiver ignores results for any other name. It is reset
     * in onCreate and onDestroy together with the receiver.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, empty when none. loadCache starts no second load of the same
     * name while it is set, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR paths
     * act only on this name.
     */
    private String loadingFilename;
    /**
     * Given to each map this service creates or adopts. A deletion the map reports as done becomes
     * a DELETED broadcast; a failed one becomes an ERROR broadcast whose message includes the
     * path.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public void onDeleteResult(String filename, String currentPath, boolean success) {
            if (success) {
                broadcastDeleted(filename, currentPath);
            }
            else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, currentPath));
            }
        }
    };
    /**
     * Built when the instance is created, before onCreate runs. onCreate keeps it unless it is
     * null or EMPTY, then attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Each state change of the active map stamps lastChangeTime, so hasPendingChanges turns true.
     * It is also broadcast as STATUS_CHANGE with the state's enum name and the item key, then
     * passed on to statusListener when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melrotor.songs.lasthits.extra.STATUS", state.name());
            intent.putExtra("com.melrotor.songs.lasthits.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Adds, replaces or removes the entry for filename: a null map removes it, and a null or empty
     * name is ignored. For example, registerCacheMap("a", m) followed by registerCacheMap("a",
     * null) leaves no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMap != null) {
                cacheMaps.put(filename, audioCacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag markNotFound writes in the private "AudioCacheService" preferences under
     * "notfound_" plus the name. An empty name gives false without reading anything; filename must
     * not be null, since its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * With currentFilename empty, startSaving does nothing, so a closed cache is not saved from
     * here.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for filename. Nothing happens for a null or empty name, a null map,
     * or a name whose save is already running. The map is registered before the start so it can be
     * found by name while the saver runs.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.melrotor.songs.lasthits.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken before the saver starts. A change made while it runs gets a later time and
            // stays pending after SAVED copies this value into lastSaveTime.
            savingStartTime = System.currentTimeMillis();
            // On Android O and later a service started this way must call startForeground soon
            // after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when none is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Writes the flag isNotFound reads. apply updates the in-memory preferences at once and writes
     * to disk in the background. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the id "audio_cache" must match the
        // one getNotificationBuilder uses. The channel has low importance, is hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map built at construction or adopted by setCurrentFile is kept. Only a null or EMPTY
        // map, as closeCache leaves, is replaced with a new one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;
        // The null checks keep each receiver registered at most once; onDestroy unregisters them
        // and sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrotor.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrotor.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melrotor.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melrotor.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrotor.songs.lasthits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrotor.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melrotor.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melrotor.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clearing the name here keeps an earlier save name from blocking startSaving.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrotor.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melrotor.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melrotor.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * True when a change was stamped after the start of the last acknowledged save. Before any
     * change both times are 0, so it is false.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. download and the PROGRESS handler change only its text and progress,
     * so a value set by one update stays until another overwrites it; download clears the text but
     * not the progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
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
     * ArraySet keeps each URI once, so adding one that is already pending changes nothing.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }

    @Override
    public void onDestroy() {
        // Receivers come off first, so results of saves, loads and downloads still running are no
        // longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is cleared here, so a save of currentFilename that is still running
            // does not block the final save below.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, since startSaving needs a non-null map.
        saveIfChanged();

        // The map can stay in cacheMaps after this instance is gone, so its listeners are detached
        // to stop it calling back into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melrotor.songs.lasthits.AudioCache.action.START")) {
        }
        else if (action.equals("com.melrotor.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // saveCache gets the empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts, subject to startSaving's checks.
            // With it, the save starts only while hasPendingChanges is true.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.melrotor.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.melrotor.songs.lasthits.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.melrotor.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY", false);
            // Optional. It is passed on to the downloader and sent when the download finishes with
            // autoplay set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.melrotor.songs.lasthits.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until a
        // new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public final boolean enqueueDownload(String uri) {
        // Same as download without overwrite or autoplay.
        return download(uri, false, false, null);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(uri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // The service goes foreground before the downloader starts. activeDownloads is decremented
        // as downloads end, or below when none starts, and foreground is dropped only when it
        // reaches zero.
        startForeground(R.id.audio_download_notification, notification);
        boolean result = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            String currentPath = "";
            boolean cached = false;
            // With overwrite the cache check is skipped. A map entry whose file has gone from disk
            // counts as not cached and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                cached = true;
                currentPath = cacheMap.getPath(uri);
                File file = new File(currentPath);
                if (!file.exists()) {
                    cached = false;
                }
            }
            if (cached) {
                cacheMap.setState(uri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", uri);
                intent.putExtra("com.melrotor.songs.lasthits.extra.TO_PATH", currentPath);
                broadcastManager.sendBroadcast(intent);
                result = true;
            } else if (ConnectivityUtils.isConnected()) {
                // QUEUED is set before the path and the intent, so listeners see the item queued
                // before the downloader reports DOWNLOADING.
                cacheMap.setState(uri, CacheState.QUEUED);
                // Creates the cache directory and any missing parents.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new name is stored first, so TO_PATH below carries it and any old path for
                // the URI is replaced.
                String newFilename = cacheMap.newFileName(uri);
                cacheMap.setPath(uri, newFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", uri);
                intent.putExtra("com.melrotor.songs.lasthits.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.melrotor.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver tell whether the result belongs to the cache
                // that is current when it arrives. If it does not, the result is passed on to
                // AudioCacheUpdater for that file.
                intent.putExtra("com.melrotor.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.melrotor.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cache check above is skipped;
                // the downloader is given false in every case.
                intent.putExtra("com.melrotor.songs.lasthits.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<String>();
                types.add("text/html");
                // text/html is the one type listed for the downloader to refuse.
                intent.putStringArrayListExtra("com.melrotor.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(intent);
                // The URI is added after the start and before the check below, so a started
                // download keeps the foreground state and its count.
                addPendingDownload(uri);
                result = true;
            }
        }
        // Undoes the increment when no download is pending for the URI: bad input, a cached hit or
        // no connection. For example, with activeDownloads at 0, a cached hit goes to 1 and back
        // to 0 and foreground stops. A started download leaves 1 until a receiver records its end.
        if (!isDownloading(uri)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Saves under filename subject only to startSaving's checks; unlike saveIfChanged it ignores
     * hasPendingChanges.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading. Clearing
     * queuedFilename for the same name stops the saver receiver from loading it a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melrotor.songs.lasthits.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final boolean deleteItem(final String uri) {
        boolean result = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isCached(uri)) {
                result = true;
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(uri, false);
                                    cacheMap.setState(uri, CacheState.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        cacheMap.setFlag(uri, false);
                        cacheMap.setState(uri, CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        else {
            return "";
        }
    }

    /**
     * When no map is registered under filename, a new empty map becomes active, is registered, and
     * a load is started; copyCache has no effect then. Otherwise the registered map gets this
     * service's listeners. When copyCache is set and the two maps differ, merge is called on it
     * with the current map, and it then becomes active. currentFilename is set last in both cases.
     */
    final void setCurrentFile(String filename, boolean copyCache) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusChangeListener;
            registerCacheMap(filename, this.cacheMap);
            loadCache(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusChangeListener;
            if (copyCache && this.cacheMap != null) {
                if (cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * Leaves filename when it is the active cache. Its map stays registered, because a save
     * started before may still read it. Its listeners are detached, and EMPTY stands in until
     * setCurrentFile opens another file.
     */
    final void closeCache(String filename) {
        if (filename != null && filename.equals(currentFilename)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
            cacheMap = AudioCacheMap.EMPTY;
            currentFilename = "";
        }
    }

    /**
     * Gives false for a null URI or while no download is pending.
     */
    final boolean isDownloading(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final boolean isLoaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.isLoaded(uri);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        else {
            return CacheItem.empty();
        }
    }

    /** broadcast items **/

    final void broadcastDownloaded(String uri, String filename) {
        // TO_PATH carries the downloaded file's path, which callers pass in as filename.
        Intent intent = new Intent();
        intent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", uri);
        intent.putExtra("com.melrotor.songs.lasthits.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends no message and an empty FILE, so receivers cannot
     * tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrotor.songs.lasthits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED carries the cache file name. It is also sent after a merge, with the name of the
     * merged file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrotor.songs.lasthits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load, with that file's name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrotor.songs.lasthits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename here is the path of the deleted file.
     */
    final void broadcastDeleted(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", uri);
        intent.putExtra("com.melrotor.songs.lasthits.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, with FILE set to the item key and the text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrotor.songs.lasthits.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.melrotor.songs.lasthits.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /** receivers **/

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheUpdater, which gets downloads whose cache file was not
         * current when they finished; items are named by KEY. SAVED fires the autoplay intent if
         * one was asked for, then broadcasts DOWNLOADED. Only when the URI was still pending here
         * is it removed and the count decremented. CANCELLED and ERROR broadcast nothing and do
         * only that bookkeeping.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrotor.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent skips autoplay without any error.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filename);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save runs when the last download ends, before foreground is
                            // dropped.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, filename);
                    }
                }
            }
            else if ("com.melrotor.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.melrotor.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results tagged with currentFilename are this cache's own. Results for another file
            // are still applied when the active map has the URI loaded. Each action is checked by
            // its own if, and an intent matches at most one of them.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            boolean isOwnFile = (filename != null && filename.equals(currentFilename));
            if ("com.melrotor.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isOwnFile || cacheMap.isLoaded(uri)) {
                        String path = intent.getStringExtra("com.melrotor.songs.lasthits.extra.TO_PATH");
                        cacheMap.setState(uri, CacheState.DOWNLOADING);
                        // Marks the URI pending so the DOWNLOADED, CANCELLED and ERROR paths below
                        // see it through isDownloading.
                        addPendingDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.melrotor.songs.lasthits.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.melrotor.songs.lasthits.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.melrotor.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isOwnFile || cacheMap.isLoaded(uri)) {
                        String path = intent.getStringExtra("com.melrotor.songs.lasthits.extra.TO_PATH");
                        // The item is flagged and marked DOWNLOADED before the autoplay intent
                        // fires.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.melrotor.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the URI is removed below, since isDownloading is false
                        // afterwards.
                        boolean broadcastDownloaded = (isOwnFile || isDownloading(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED goes out in every case here; only the count depends on
                        // broadcastDownloaded.
                        broadcastDownloaded(uri, path);
                        if (broadcastDownloaded) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the active map also took the result above. A result for
                    // another file is handed to AudioCacheUpdater with all its extras plus the
                    // file name, KEY and PATH. The answer to it arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!isOwnFile) { // File belongs to another cache
                        String path = intent.getStringExtra("com.melrotor.songs.lasthits.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent i = new Intent("com.melrotor.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.melrotor.songs.lasthits.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.melrotor.songs.lasthits.extra.KEY", uri);
                            i.putExtra("com.melrotor.songs.lasthits.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.melrotor.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isOwnFile || cacheMap.isLoaded(uri)) {
                        long bytesProgress = intent.getLongExtra("com.melrotor.songs.lasthits.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.melrotor.songs.lasthits.extra.TOTAL_BYTES", 0);
                        String filenameToShow = "";
                        String path = intent.getStringExtra("com.melrotor.songs.lasthits.extra.TO_PATH");
                        if (path != null) {
                            filenameToShow = path;
                            // Shows only the last part of the path: "/music/song.mp3" gives
                            // "song.mp3". When no '/' occurs, '\\' is tried, and a path with
                            // neither separator is shown whole.
                            int index = filenameToShow.lastIndexOf('/');
                            if (index < 0) {
                                index = filenameToShow.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filenameToShow = filenameToShow.substring(index + 1);
                            }
                        }
                        // setProgress takes ints, so the byte counts are cast; a missing
                        // TOTAL_BYTES gives a maximum of 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameToShow)
                                .setProgress((int) bytesTotal, (int) bytesProgress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.melrotor.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isOwnFile || cacheMap.isLoaded(uri)) {
                        // The state is set for any matching result, but the pending set and the
                        // count change only for own or pending URIs. No broadcast is sent here.
                        cacheMap.setState(uri, CacheState.CANCELLED);
                        boolean broadcastCancelled = (isOwnFile || isDownloading(uri));
                        if (broadcastCancelled) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.melrotor.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isOwnFile || cacheMap.isLoaded(uri)) {
                        // ERROR carries the downloader's message when it sent one; otherwise the
                        // generic broadcastError is used.
                        cacheMap.setState(uri, CacheState.ERROR);
                        String message = intent.getStringExtra("com.melrotor.songs.lasthits.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(uri, message);
                        }
                        else {
                            broadcastError();
                        }
                        // Same bookkeeping as the CANCELLED path.
                        boolean broadcastError = (isOwnFile || isDownloading(uri));
                        if (broadcastError) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only results for savingFilename are acted on. SAVED stamps lastSaveTime with the save's
         * start, which clears hasPendingChanges for the changes made before it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrotor.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melrotor.songs.lasthits.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melrotor.songs.lasthits.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Whether the save succeeded, was cancelled or failed, a queued load starts
                    // once savingFilename is clear.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.melrotor.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left alone on CANCELLED and ERROR, so the changes stay
                    // pending for the next saveIfChanged.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.melrotor.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds another file's
         * registered map into the active cache, while a plain LOADED installs the map loaded for
         * the current file. Only the plain LOADED path and the CANCELLED, FILE_NOT_FOUND and ERROR
         * paths clear loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The merge happens only for a file other than the current one that has a
                        // registered map; otherwise nothing is stamped or broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap audioCacheMap = getCacheMap(filename);
                            if (audioCacheMap != null) {
                                audioCacheMap.deleteListener = deleteListener;
                                audioCacheMap.statusListener = statusChangeListener;
                                if (audioCacheMap != cacheMap && cacheMap != null) {
                                    // merge is called on the other file's map with the active map,
                                    // and that map then becomes the active one.
                                    audioCacheMap.merge(cacheMap);
                                }
                                cacheMap = audioCacheMap;
                                // currentFilename is unchanged, so the merged map is now
                                // registered, and later saved, under the current name.
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath names the file in the app's private files
                                // directory. The old cache file is deleted there and the outcome
                                // is ignored.
                                File expiredCache = getFileStreamPath(filename);
                                final String expiredCachePath = expiredCache.getAbsolutePath();
                                if (expiredCache.exists()) {
                                    new FileDeleteTask(new FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(expiredCachePath);
                                }
                                // The file is marked so isNotFound reports it, and its registry
                                // entry is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged map counts as changed for the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain LOADED counts only while filename is still current.
                        // setCurrentFile adopts the map registered under it and merges the former
                        // map in. If none is registered, it makes an empty one and calls
                        // loadCache, which does nothing while loadingFilename still equals
                        // filename, since that is cleared only afterwards.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamped so the loaded state is saved by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.MERGE_AND_DELETE", false);
                // During a merge, a missing file is only marked not found and nothing is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped. Otherwise only the load in progress reports
                // ERROR and has its name cleared.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
