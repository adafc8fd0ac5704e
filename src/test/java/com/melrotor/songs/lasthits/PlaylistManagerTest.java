/*
 * Drives Audio592271_PlaylistManager under Robolectric by handing it action intents directly and
 * recording every result broadcast it sends. Before each test, the shared LocalBroadcastManager
 * and the static loaded playlist are reset. One receiver then turns each broadcast into a "SUFFIX
 * STATUS" string in heard, so tests assert on the order and status of the replies. run() builds
 * one manager per call, queues every intent on it, and idles the manager's worker looper before
 * the main looper, so broadcasts sent during the work are delivered before the assertions.
 * writeFile and sample prepare the files that LOAD and SAVE meet.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, as their broadcasts tell them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix of both the action names ("action." + name) and the broadcast names
     * ("broadcast." + name).
     */
    static final String P = "com.melrotor.songs.lasthits.Audio592271.PlaylistManager.";
    /**
     * Extras use this separate prefix, which lacks the "Audio592271." part that P has.
     */
    static final String X = "com.melrotor.songs.lasthits.PlaylistManager.extra.";
    static final String FILE = "Audio592271_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 milliseconds, used as the LOAD age limit and to age written files.
     */
    static final long DAY = 86400000L;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty per test but collects
     * across several run() calls within one.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // One broadcast manager lives for the whole run: earlier tests' screens must not answer.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The loaded playlist is static and outlives the previous test, so it is cleared here.
        Audio592271_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // An IntentFilter matches an intent only if the filter lists every category the intent
        // carries, so broadcasts that carry the default category need this entry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Adding 10 to P's length skips "broadcast.":
                // "…PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
                // "PLAYLIST_NOT_LOADED STALE", and a broadcast with no STATUS extra keeps only its
                // suffix.
                heard.add(intent.getAction().substring(P.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Hands the intents to one manager, as startService would, then lets it work them off. */
    void run(Intent... intents) {
        // Only create() runs here; the intents are passed to onStartCommand below so that all of
        // them are queued before any is worked off.
        Audio592271_PlaylistManager manager = Robolectric.buildService(Audio592271_PlaylistManager.class).create().get();
        int id = 0;
        // Start ids count up from 1 in the order the intents are given, which is also the order
        // the worker takes them in.
        for (Intent intent : intents) manager.onStartCommand(intent, 0, ++id);
        // The worker looper runs the queued intents first; idling the main looper afterwards
        // delivers the local broadcasts they posted.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent intent(String action) {
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", FILE);
    }

    static Playlist sample() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // This path becomes the playlist id that expansion is later expected to keep.
        builder.path = "Audio592271/playlist_test";
        builder.format = Playlist.PlaylistBuilder.Format.RESOURCES;
        builder.setTracks(new String[]{"a.wav", "http://localhost/b.mp3"}, new String[]{"A", "B"},
                new String[]{"one", "two"}, new String[]{"ASSET", "FILE"});
        return builder.build();
    }

    /** The server the shipped track addresses name; null when another one already serves them. */
    static StandInServer serverOnTrackPort() throws Exception {
        // Tries 41 times, with 40 pauses of 500 ms (about 20 seconds), before giving up and
        // returning null.
        for (int i = 0; ; i++) {
            try {
                return StandInServer.start(8765);
            } catch (BindException inUse) {
                // Another run's server may be about to stop; the README's one stays and serves the same files.
                if (i == 40) return null;
                Thread.sleep(500);
            }
        }
    }

    void writeFile(Playlist playlist, long timestamp) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
        // Overrides the write time so that LOAD sees a file of the chosen age.
        file.timestamp = timestamp;
        // Mode 0 is private mode, which overwrites any earlier file of that name.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            file.write(out);
        }
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadableFiles() throws Exception {
        Intent load = intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY);
        // No file exists yet, so the first reply is NOT_FOUND.
        run(load);
        // Two days old against a one-day limit, so the second LOAD replies STALE.
        writeFile(sample(), System.currentTimeMillis() - 2 * DAY);
        run(load);
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // A truncated JSON object, so the third LOAD replies ERROR_LOADING.
            out.write("{\"id\":".getBytes());
        }
        run(load);
        // None of the three failed loads set a loaded playlist.
        assertNull(Audio592271_PlaylistManager.getLoadedPlaylist());
        Playlist saved = sample();
        // One minute old is within the one-day limit, so this LOAD succeeds.
        writeFile(saved, System.currentTimeMillis() - 60000);
        run(load);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_LOADED"), heard);
        // After a successful load, the status read back is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio592271_PlaylistManager.readStatus(app));
        assertEquals(saved.items, Audio592271_PlaylistManager.getLoadedPlaylist().items);
    }

    @Test
    public void expandReplacesTheRemoteListAndSaves() throws Exception {
        // The expanded tracks name port 8765 (see the URL asserted below), so the server must hold
        // that port; null means another holder already serves it.
        StandInServer server = serverOnTrackPort();
        try {
            Audio592271_PlaylistManager.setLoadedPlaylist(sample());
            // The four resource arrays supply the tracks, and SAVE_AFTER_EXPANDING makes a save
            // follow the expansion.
            run(intent("EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(X + "FILES_RES_ID", R.array.Audio592271_track_files)
                    .putExtra(X + "TITLES_RES_ID", R.array.Audio592271_track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio592271_track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio592271_track_types));
        } finally {
            if (server != null) server.stop();
        }
        // The expand broadcast comes before the save broadcast, and neither carries a STATUS.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist expanded = Audio592271_PlaylistManager.getLoadedPlaylist();
        // The id still comes from sample()'s path, even though its two tracks are gone.
        assertEquals("Audio592271/playlist_test", expanded.id);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : expanded.items) titles.add(item.title + " " + item.type);
        // Five rows built from the resource arrays; "low.wav" carries its file name as its title.
        assertEquals(Arrays.asList("Chime ASSET", "Tone FILE", "Stand-in Radio STREAM", "Bell FILE", "low.wav FILE"), titles);
        assertEquals("http://localhost:8765/files/bell.wav", expanded.getUrl(3));

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        // The file written by the save reads back to the same items as the playlist in memory.
        assertEquals(expanded.items, new Playlist(file, app, (byte) 0).items);
    }

    @Test
    public void saveWritesTheLoadedPlaylistAndReportsWhenThereIsNone() throws Exception {
        Playlist playlist = sample();
        Audio592271_PlaylistManager.setLoadedPlaylist(playlist);
        // With a playlist loaded, SAVE writes it to FILE.
        run(intent("SAVE"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        assertEquals(playlist.items, new Playlist(file, app, (byte) 0).items);

        Audio592271_PlaylistManager.setLoadedPlaylist(null);
        // A SAVE with nothing loaded replies ERROR with status ERROR_SAVING.
        run(intent("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR ERROR_SAVING"), heard);
    }

    @Test
    public void cancelStopsAQueuedLoad() throws Exception {
        // A fresh file is written, so the LOAD would succeed if it ran.
        writeFile(sample(), System.currentTimeMillis());
        Playlist before = sample();
        Audio592271_PlaylistManager.setLoadedPlaylist(before);
        // Both intents are queued before the worker runs, so CANCEL arrives while the LOAD is
        // still waiting; this LOAD carries no age limit.
        run(intent("LOAD"), intent("CANCEL"));
        // The only reply is the cancel error; no PLAYLIST_LOADED is sent.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        // The file was never read into the manager: it still holds the very object set above.
        assertSame(before, Audio592271_PlaylistManager.getLoadedPlaylist());
        assertFalse(Audio592271_PlaylistManager.isLoadingOrExpanding(app));
    }
}
