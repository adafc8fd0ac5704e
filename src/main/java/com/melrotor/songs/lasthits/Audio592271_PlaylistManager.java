/*
 * Runs playlist load, expand, save and cancel requests on IntentService's worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Progress is held in
 * a status field, which setStatus also writes to private SharedPreferences so that the static
 * readStatus helpers can report it to any component with a context. A loaded or expanded playlist
 * is kept in the static loadedPlaylist field. EXPAND reads that field as its source and SAVE
 * writes it out, so they only have data after an earlier LOAD, EXPAND or setLoadedPlaylist in the
 * process. Cancellation arrives through onStartCommand on the main thread, ahead of the queue, and
 * the worker sees it through volatile fields.
 */
package com.melrotor.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592271_PlaylistManager extends IntentService {
    /**
     * Volatile because the main thread (onStartCommand and onDestroy) marks it cancelled while the
     * worker thread reads or writes it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status. broadcastError and the not-loaded broadcast report this value,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here, so once a CANCEL arrives it stays set for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors.
     */
    private static Playlist loadedPlaylist;

    public Audio592271_PlaylistManager() {
        super("Audio592271_PlaylistManager");
    }

    /**
     * A max-age extra of 0 switches off the staleness check in loadPlaylist, so a playlist loaded
     * through this intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context cw, String filename) {
        Intent intent = new Intent("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.LOAD", null, cw, Audio592271_PlaylistManager.class);
        intent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been saved yet, for example before the service has
     * handled any intent.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.melrotor.songs.lasthits.Audio592271.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other components hand in a playlist before a SAVE or EXPAND intent, since both of those
     * read loadedPlaylist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the playlist only after a fresh, uncancelled read; every other outcome returns null.
     * The status left behind tells the caller why, except on cancellation, where it stays LOADING
     * for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the playlist's
                // age.
                long timeNow = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.isCancelled()) {
                    // Cancelled while reading.
                } else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    // Reading failed.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageOfPlaylist = timeNow - playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    // With maxAge 86400000 ms, a file written 25 hours ago is STALE; with maxAge
                    // 0, no file is stale.
                    if (maxAgeMilliSecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMilliSecs)) {
                        // Playlist is too old - don't load it.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Creates a File in private storage for the specified playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Reports the failure without touching any file. The status is set first so that the error
        // broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Stored in the field so that a CANCEL arriving during the write can reach it; onDestroy
        // leaves it alone while the status is SAVING.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile != null) {
            try {
                playlistFile.state = Playlist.PlaylistFile.State.WRITING;

                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistFile.write(dos);
                    playlistFile.state = Playlist.PlaylistFile.State.DONE;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    // Rethrown after marking the file FAILED so that the outer catch reaches the
                    // shared error reporting below.
                    throw e;
                } finally {
                    if (dos != null) {
                        // Flushing in finally pushes buffered bytes to the file before closing,
                        // on both success and failure. The stream is closed even when flushing
                        // fails.
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                // Reached only when writing, flushing and closing all succeeded; an exception from
                // flush or close also goes to the outer catch.
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Execution only reaches this point from the outer catch, because the success path
            // returns.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so the reported reason is whatever setStatus last
        // stored.
        intent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.melrotor.songs.lasthits.Audio592271.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit stores the value before returning, so readStatus calls made afterwards
                // see it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, because every outcome path sends
        // through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so the file write can finish. A read or
        // write under any other status is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.State.READING || playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // Only an expander that is still pending or running gets cancelled.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a query during the load
                // reports the work as in progress.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the intent has no max-age extra;
                // createLoadIntent always supplies 0.
                long maxAge = 86400000L;
                maxAge = intent.getLongExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes priority over a result: even a fully loaded playlist is
                // dropped and reported as CANCELLED_LOADING. This includes a cancelled expander
                // left over from an earlier EXPAND in this instance.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = null;
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so that receivers of PLAYLIST_LOADED can
                        // fetch the playlist through getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    }
                    if (broadcastIntent != null) {
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for NOT_FOUND, STALE or ERROR_LOADING, which the broadcast carries
                    // as its status extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if ("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME");
                // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename other than the
                // empty string. A null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name here and the other metadata below. It
                        // then builds a new playlist with the tracks listed in the four resource
                        // arrays, matched by the ids from the intent.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.coverImage = sourcePlaylist.coverImage;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked before the result, so a cancel during the build is reported even if a
                // playlist came back.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = null;
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as loadedPlaylist, so a later
                        // SAVE writes the expanded one.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    }
                    if (broadcastIntent != null)
                        broadcaster.sendBroadcast(broadcastIntent);
                    if (save) {
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {
                    // A cancel seen before the expander was made has already been reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.melrotor.songs.lasthits.PlaylistManager.extra.FILENAME");
                // Saves whatever loadedPlaylist holds at this moment, as set by the latest LOAD,
                // EXPAND or setLoadedPlaylist.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, not after the queued work, so
            // the flag and states become visible to the worker in the middle of a task.
            if ("com.melrotor.songs.lasthits.Audio592271.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the expander again if it is still
                // pending or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
}
