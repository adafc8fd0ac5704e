/*
 * Runs the download cache end to end under Robolectric: the cache service reached through a
 * ScreenRig, the FileDownloader service driven on its own, and the screen's context menu items.
 * setUp starts a StandInServer on a free port, and on port 8765 when that port is free. It also
 * clears the static broadcast manager and the registered cache maps so that nothing from earlier
 * tests leaks in, and it records every cache and downloader broadcast in heard. Each test issues
 * commands, drains the queued work with ScreenRig.idle, runServices or await, and then checks the
 * recorded broadcasts, the entries' states and the files on storage. Tests that need a current
 * cache file call open first, which also clears the broadcasts that opening sends.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melrotor.songs.lasthits.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * The download cache as the app joins it: the cache service, its downloader, saver, loader and
 * updater against the stand-in server, and the screen's cache handlers and sync task.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action prefixes for the cache service and the downloader; each is joined with a suffix such
     * as DOWNLOADED to give a full action name.
     */
    static final String AC = "com.melrotor.songs.lasthits.AudioCache.broadcast.";
    static final String FD = "com.melrotor.songs.lasthits.FileDownloader.broadcast.";
    /**
     * Prefix of every extra name, for example X + "FROM_URI".
     */
    static final String X = "com.melrotor.songs.lasthits.extra.";
    /**
     * The two cache files; the binding test shows OWN being merged into SHARED, which then becomes
     * the current file.
     */
    static final String SHARED = "audio_cache.dat", OWN = "Audio592271_cache.dat";
    /**
     * Addresses on port 8765, the port the screen's tracks use; the entries keyed by them are
     * reached through the server on that port when one of them is fetched.
     */
    static final String BASE = "http://localhost:8765", TONE = BASE + "/files/tone.wav", STREAM = BASE + "/stream";

    /**
     * server stays null when port 8765 was already taken; own always exists and is stopped in
     * tearDown.
     */
    StandInServer server, own;
    /** The service tests' own server, which no other run can stop. */
    String base;
    ScreenRig rig;
    AudioCacheService cs;
    /**
     * Every broadcast matching the filter, in arrival order; heard(action) and count read from it.
     */
    final List<Intent> heard = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // Binding an address in use throws BindException; the server that already listens there
        // then serves the files, and tearDown skips stopping it.
        try {
            server = StandInServer.start(8765);
        } catch (BindException alreadyRunning) {
            // The README's stand-in server is serving.
        }
        // Port 0 lets the system choose a free port, which own.port() reports back for base.
        own = StandInServer.start(0);
        base = "http://localhost:" + own.port();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry and the broadcast manager are static: drop what earlier tests left, or
        // their services' receivers would answer this test's broadcasts too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(OWN, null);
        // The rig is built after the registry reset, so its cache service starts from cleared
        // maps.
        rig = new ScreenRig();
        cs = rig.cacheService;
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(AC + a);
        }
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + a);
        }
        // An intent matches a filter only if the filter holds every one of the intent's
        // categories, so adding the default category lets broadcasts that carry it be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the instance created after the reset, so only this test's broadcasts reach
        // heard.
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        own.stop();
        if (server != null) {
            server.stop();
        }
    }

    /** The last broadcast heard with this action, or null. */
    Intent heard(String action) {
        // Idling first delivers any broadcasts still queued, so the scan sees everything sent so
        // far.
        ScreenRig.idle();
        Intent last = null;
        for (Intent i : heard) {
            if (i.getAction().equals(action)) last = i;
        }
        return last;
    }

    /**
     * Counts the broadcasts of one action for one URL; calling uri.equals rather than the extra's
     * equals keeps a missing FROM_URI from throwing.
     */
    int count(String action, String uri) {
        ScreenRig.idle();
        int n = 0;
        for (Intent i : heard) {
            if (i.getAction().equals(action) && uri.equals(i.getStringExtra(X + "FROM_URI"))) n++;
        }
        return n;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s in all, idling each time so that work
     * posted from background threads runs; a condition still false at the end fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ScreenRig.idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens file as the active cache, as a bound screen would find it. */
    void open(String file) {
        // Running the services lets the open finish; clearing afterwards keeps the broadcasts from
        // opening out of later heard and count checks.
        cs.setCurrentFile(file, false);
        rig.runServices();
        heard.clear();
    }

    /** An entry marked downloaded into name; its file is not made. */
    File cached(String url, String name) {
        // Points the entry at a file name and flags it as cached; getItemPath then gives the full
        // path, and its folder is made so that write can create the file.
        cs.cacheMap.setPath(url, name);
        cs.setItemFlag(url, true);
        File file = new File(cs.getItemPath(url));
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Writes three bytes, so the file exists and is not empty.
     */
    static File write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /**
     * The group id picks the menu action and the item id picks the track; in these tests track 1
     * is TONE and track 3 is bell.wav.
     */
    static RoboMenuItem menu(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    /**
     * Builds the three extras a download request carries; TIMESTAMP is what a cancel is compared
     * against.
     */
    static Intent download(String url, File to, long timestamp) {
        Intent i = new Intent();
        i.putExtra(X + "FROM_URI", url);
        i.putExtra(X + "TO_PATH", to.getPath());
        i.putExtra(X + "TIMESTAMP", timestamp);
        return i;
    }

    static Intent cancel(String url, long timestamp) {
        // Reuses the same extras under the CANCEL action, with an empty path.
        return download(url, new File(""), timestamp).setAction("com.melrotor.songs.lasthits.FileDownloader.action.CANCEL");
    }

    @Test
    public void downloadFetchesWithProgressOnceThenNeedsANetwork() {
        open(SHARED);
        String tone = base + "/files/tone.wav";
        // Enqueueing only queues the download: the entry is QUEUED until runServices performs the
        // transfer.
        assertTrue(cs.enqueueDownload(tone));
        assertEquals(CacheState.QUEUED, cs.getItem(tone).state);
        rig.runServices();
        assertNotNull(heard(FD + "DOWNLOADING"));
        // The total reported in PROGRESS, 4044 bytes, matches the length of the saved file checked
        // below.
        assertEquals(4044, heard(FD + "PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(tone, heard(AC + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(cs.isCached(tone));
        assertEquals(4044, new File(cs.getItemPath(tone)).length());
        // The last download's end saves the cache.
        assertEquals(SHARED, heard(AC + "SAVED").getStringExtra(X + "FILENAME"));

        // For a URL that is already cached, download still returns true but only broadcasts
        // ALREADY_IN_CACHE.
        assertTrue(cs.download(tone, false, false, null));
        assertEquals(tone, heard(AC + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        // With no active network, enqueueDownload refuses and returns false.
        shadowOf((ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cs.enqueueDownload(base + "/files/low.wav"));
    }

    @Test
    public void htmlAnswerKeepsNoFileAndEndsInError() {
        open(SHARED);
        String page = base + "/7.html";
        cs.enqueueDownload(page);
        // The path is taken before the download runs, so the check looks at the file the entry
        // pointed to.
        File file = new File(cs.getItemPath(page));
        rig.runServices();
        assertFalse(file.exists());
        assertEquals(CacheState.ERROR, cs.getItem(page).state);
        // The downloader's error and the cache's error both carry the content type that was
        // refused, and the cache's FILE extra holds the URL rather than a path.
        assertTrue(heard(FD + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(heard(AC + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, heard(AC + "ERROR").getStringExtra(X + "FILE"));
    }

    @Test
    public void cancelDropsDownloadsRequestedUpToItsTimestamp() throws Exception {
        String tone = base + "/files/tone.wav", stream = base + "/stream";
        File dir = rig.app.getCacheDir();
        final File running = new File(dir, "s.mp3");
        File older = new File(dir, "o.wav"), newer = new File(dir, "n.wav");
        ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class).create();
        c.withIntent(download(stream, running, 100)).startCommand(0, 1);
        await(running::exists);
        c.withIntent(cancel(tone, 300)).startCommand(0, 2);
        c.withIntent(download(tone, older, 300)).startCommand(0, 3);
        c.withIntent(download(tone, newer, 301)).startCommand(0, 4);
        c.withIntent(cancel(stream, 200)).startCommand(0, 5);
        // Idling the service's own looper, read by reflection, runs the commands queued behind the
        // running download.
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();

        assertFalse(running.exists());
        assertEquals(1, count(FD + "CANCELLED", stream));
        assertFalse(older.exists());
        assertEquals(1, count(FD + "CANCELLED", tone));
        assertEquals(4044, newer.length());
        assertEquals(1, count(FD + "DOWNLOADED", tone));
    }

    @Test
    public void savedCacheLoadsBackMergedWithTheCurrentEntries() {
        open(SHARED);
        String a = BASE + "/a.mp3", b = BASE + "/b.mp3", c = BASE + "/c.mp3";
        // Saved state: a is cached with progress 1234, and c has progress 10.
        cs.setItemFlag(a, true);
        cs.setItemProgress(a, 1234);
        cs.setItemProgress(c, 10);
        cs.onStartCommand(new Intent("com.melrotor.songs.lasthits.AudioCache.action.SAVE_CACHE"), 0, 1);
        rig.runServices();
        assertEquals(SHARED, heard(AC + "SAVED").getStringExtra(X + "FILENAME"));

        // Kept to show that loading replaces the map object rather than filling the old one.
        AudioCacheMap before = cs.cacheMap;
        // Current state before the load: a is uncached with progress 0, b is QUEUED, and c has
        // progress 20.
        cs.setItemFlag(a, false);
        cs.setItemProgress(a, 0);
        cs.setItemStatus(b, CacheState.QUEUED);
        cs.setItemProgress(c, 20);
        cs.onStartCommand(new Intent("com.melrotor.songs.lasthits.AudioCache.action.LOAD_CACHE"), 0, 2);
        rig.runServices();
        assertEquals(SHARED, heard(AC + "LOADED").getStringExtra(X + "FILENAME"));
        assertNotSame(before, cs.cacheMap);
        // The file's downloaded entry is kept over the current one that is not.
        assertTrue(cs.isCached(a));
        assertEquals(1234, cs.getItem(a).progress);
        // Other current entries win.
        assertEquals(CacheState.QUEUED, cs.getItem(b).state);
        assertEquals(20, cs.getItem(c).progress);
    }

    @Test
    public void downloadForAClosedCacheFileIsRecordedInThatFile() throws Exception {
        open(OWN);
        String bell = base + "/files/bell.wav";
        cs.enqueueDownload(bell);
        // The cache is closed and SHARED made current before the download runs, so its end must be
        // recorded in the closed OWN file.
        cs.closeCache(OWN);
        cs.setCurrentFile(SHARED, false);
        rig.runServices();
        assertEquals(bell, heard(AC + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The download is absent from the loaded SHARED map, yet reading OWN from storage shows it
        // cached with its 2444 bytes.
        assertFalse(cs.isLoaded(bell));
        AudioCacheMap own = AudioCacheLoader.read(rig.app, OWN);
        assertTrue(own.isCached(bell));
        assertEquals(2444, new File(own.getPath(bell)).length());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        open(SHARED);
        final File file = write(cached(TONE, "a1.wav"));
        // Deletion is requested through the DELETE action, and await polls until its DELETED
        // broadcast arrives.
        cs.onStartCommand(new Intent("com.melrotor.songs.lasthits.AudioCache.action.DELETE").putExtra(X + "FROM_URI", TONE), 0, 1);
        await(() -> heard(AC + "DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cs.isCached(TONE));

        // A folder with a file in it can't be deleted.
        File folder = cached(STREAM, "a2");
        folder.mkdir();
        write(new File(folder, "x"));
        // deleteItem returns true for the accepted request; the failure arrives later as an ERROR
        // that names the folder, and the entry stays cached.
        assertTrue(cs.deleteItem(STREAM));
        await(() -> heard(AC + "ERROR") != null);
        assertTrue(heard(AC + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains(folder.getPath()));
        assertTrue(cs.isCached(STREAM));
    }

    @Test
    public void bindingSavesTheOpenFileAndMergesThePlaylistCacheIntoTheShared() throws Exception {
        open(OWN);
        write(cached(TONE, "a1.wav"));
        // Starting the screen binds the services; the test waits until the OWN file is gone from
        // storage.
        rig.start();
        await(() -> !rig.app.getFileStreamPath(OWN).exists());
        assertEquals(SHARED, cs.currentFilename);
        assertTrue(cs.isCached(TONE));
        assertTrue(AudioCacheService.isNotFound(rig.app, OWN));
    }

    @Test
    public void syncResetsEntriesToTheFilesOnStorage() throws Exception {
        open(SHARED);
        // TONE is flagged cached but has no file, while STREAM has a file but is unflagged with
        // status DOWNLOADED; the sync on start must swap both.
        cached(TONE, "a1.wav");
        write(cached(STREAM, "a2.mp3"));
        cs.setItemFlag(STREAM, false);
        cs.setItemStatus(STREAM, CacheState.DOWNLOADED);
        rig.start();
        await(() -> !cs.isCached(TONE) && cs.isCached(STREAM));
    }

    @Test
    public void aFirstStartSyncsTheListOnceTheCacheFileHasLoaded() {
        rig.start(); // saves the playlist, so the next start has it before the cache file is read
        // The entries written to SHARED: TONE is DOWNLOADED with no file on storage, and STREAM is
        // PLAYING.
        cs.cacheMap.setPath(TONE, "a1.wav");
        cs.setItemStatus(TONE, CacheState.DOWNLOADED);
        cs.setItemStatus(STREAM, CacheState.PLAYING);
        cs.saveCache(SHARED);
        rig.runServices();
        rig.controller.pause().stop().destroy();

        // Drops the registered map, so the new rig's service reads SHARED back from storage.
        AudioCacheService.registerCacheMap(SHARED, null);
        // Each sync runs to its end where it starts, so none is still running when the next starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rig = new ScreenRig();
        cs = rig.cacheService;
        rig.start();
        // After the sync, TONE, which has no file, is NONE and STREAM, which was PLAYING, is
        // STOPPED.
        assertEquals(CacheState.NONE, cs.getItem(TONE).state);
        assertEquals(CacheState.STOPPED, cs.getItem(STREAM).state);
    }

    @Test
    public void addingACachedTrackLeavesTheNextDownloadToSaveAndLeaveForeground() throws Exception {
        Audio592271 screen = rig.start();
        write(cached(TONE, "a1.wav"));
        // Adding a track that is already cached only broadcasts ALREADY_IN_CACHE.
        screen.onContextItemSelected(menu(12, 1));
        assertEquals(TONE, heard(AC + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        heard.clear();
        // Adding track 3 starts a real download; its end saves SHARED and takes the service out of
        // the foreground.
        screen.onContextItemSelected(menu(12, 3));
        rig.runServices();
        assertEquals(BASE + "/files/bell.wav", heard(AC + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals(SHARED, heard(AC + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(shadowOf(cs).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenItsDownloadEnds() {
        // Every source lasts 1 s and prepares at once, so playback can begin as soon as the
        // download ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio592271 screen = rig.start();
        screen.onContextItemSelected(menu(11, 1));
        rig.runServices();
        assertTrue(cs.isCached(TONE));
        assertEquals(TONE, rig.audioService.getCurrentItem().url);
        assertTrue(rig.audioService.isPlaying());
    }

    @Test
    public void addToCacheThenCancelDropsTheQueuedDownload() {
        Audio592271 screen = rig.start();
        screen.onContextItemSelected(menu(12, 1));
        assertEquals(CacheState.QUEUED, cs.getItem(TONE).state);
        // Group 13 cancels; the add and the cancel each start FileDownloader, in that order.
        screen.onContextItemSelected(menu(13, 1));
        Intent download = shadowOf(rig.app).getNextStartedService();
        Intent cancel = shadowOf(rig.app).getNextStartedService();
        ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, download).create();
        Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
        // With the worker looper paused, both commands queue before either runs, so the cancel is
        // already there when the queued download is reached.
        shadowOf(worker).pause();
        c.startCommand(0, 1);
        c.withIntent(cancel).startCommand(0, 2);
        shadowOf(worker).idle();
        rig.runServices();
        assertEquals(CacheState.CANCELLED, cs.getItem(TONE).state);
        assertFalse(new File(cs.getItemPath(TONE)).exists());
    }

    @Test
    public void deleteFromCacheRemovesTheTracksFile() throws Exception {
        Audio592271 screen = rig.start();
        final File file = write(cached(TONE, "a1.wav"));
        screen.onContextItemSelected(menu(19, 1));
        // Polls because the deletion completes only as the services are idled.
        await(() -> !file.exists() && !cs.isCached(TONE));
    }

    @Test
    public void resetPlayPositionZeroesTheCachedPosition() {
        Audio592271 screen = rig.start();
        // Group 18 resets the stored position, here from 5000 to 0.
        cs.setItemProgress(TONE, 5000);
        screen.onContextItemSelected(menu(18, 1));
        assertEquals(0, cs.getItem(TONE).progress);
    }
}
