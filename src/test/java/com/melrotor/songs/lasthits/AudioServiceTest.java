/*
 * Tests AudioService on its own, built directly by Robolectric with the shadow MediaPlayer. Every
 * source plays 10 s and prepares in 100 ms; the create listener keeps the latest player so that
 * source() can read what it was given. Each broadcast is recorded as its action suffix followed by
 * its STATE or ERROR_MESSAGE extra. command sends an action with a track index and then advances
 * the main looper 100 ms, which covers preparation. A cache map registered under "audio_cache.dat"
 * supplies cached paths and saved positions.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** The playback service on its own: sources, advancing at a track's end, errors, autoplay, suspend. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String X = "com.melrotor.songs.lasthits.extra.";
    static final String TONE = "http://localhost:8765/files/tone.wav";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries look like "STATE_CHANGED Playing"; a broadcast with neither extra is recorded with
     * "null".
     */
    final List<String> heard = new ArrayList<>();
    AudioService service;
    MediaPlayer player;

    @Before
    public void setUp() {
        // Every source holds 10 s of audio that takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // The service may create a new player, so the field always holds the most recent one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // An asset's descriptor is told by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A new service for each test, whose playlist and cache map the tests set themselves.
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.melrotor.songs.lasthits.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getStringExtra returns null when the extra is absent, which gives "TRACK_CHANGED
                // null".
                String extra = intent.hasExtra(X + "STATE") ? X + "STATE" : X + "ERROR_MESSAGE";
                // Removes the 38-character "com.melrotor.songs.lasthits.broadcast." prefix,
                // leaving for example "ERROR".
                heard.add(intent.getAction().substring(38) + " " + intent.getStringExtra(extra));
            }
        }, filter);
    }

    @After
    public void resetTransform() {
        // Restores the default descriptor handling so that later tests are unaffected by the asset
        // transform.
        DataSource.reset();
    }

    static Playlist playlist(String id, String... urls) {
        String[] types = new String[urls.length];
        // A name with a slash is a FILE track and a bare name is an ASSET, so "chime.wav" plays
        // from the package's assets.
        for (int i = 0; i < urls.length; i++) types[i] = urls[i].contains("/") ? "FILE" : "ASSET";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = id;
        builder.format = Playlist.PlaylistBuilder.Format.RESOURCES;
        return builder.setTracks(urls, urls, null, types).build();
    }

    void command(String action, int track) {
        // A track of -1 is passed for actions that name no track.
        service.onStartCommand(new Intent("com.melrotor.songs.lasthits.audio.action." + action).putExtra(X + "TRACK_INDEX", track), 0, 1);
        run(100);
    }

    static void run(long millis) {
        // Advances the main looper's clock, running the tasks posted up to that time, such as the
        // end of preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    DataSource source() {
        return shadowOf(player).getDataSource();
    }

    @Test
    public void playsAssetCachedCopyOrAddressFromTheSavedPosition() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        String other = "http://localhost:8765/files/other.wav";
        // TONE is cached at a1.wav with a saved position of 4000 ms, so playing it should start
        // from the local copy at 4 s.
        cache.setPath(TONE, "a1.wav");
        cache.setFlag(TONE, true);
        cache.setProgress(TONE, 4000);
        cache.setFlag(other, true); // says cached, but its file is gone
        // Creates the cache folder and an empty a1.wav so that TONE's cached copy exists.
        new File(cache.getDirectory()).mkdirs();
        new File(cache.getPath(TONE)).createNewFile();
        service.setPlaylist(playlist("Audio592271/list", "chime.wav", TONE, other));

        command("PLAY", 1);
        // Preparing comes before Playing because each source takes 100 ms to prepare.
        assertEquals(Arrays.asList("TRACK_CHANGED null", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
        assertEquals(DataSource.toDataSource(cache.getPath(TONE)), source());
        assertFalse(service.isStreaming());
        assertEquals(4000, service.getCurrentPosition(), 50);
        assertEquals(10000, service.getDuration());
        assertEquals("Audio592271/list", service.getPlaylist().id);

        // 4000 + 1500 = 5500 ms is stored as TONE's progress when playback pauses.
        run(1500);
        command("PAUSE", -1);
        int paused = cache.getItem(TONE).progress;
        assertEquals(5500, paused, 50);
        // The PLAY command then runs 100 ms more, hence paused + 100.
        command("PLAY", 1); // resumes rather than starting over
        assertEquals(paused + 100, service.getCurrentPosition(), 50);
        assertTrue(service.isPlaying());

        // other is flagged but has no file, so it streams from its address.
        command("NEXT", -1);
        assertEquals(DataSource.toDataSource(other), source());
        assertTrue(service.isStreaming());

        command("PLAY", 0); // the asset, from the playlist's folder
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio592271/chime.wav")) {
            // The asset is looked up under the playlist's folder, Audio592271/chime.wav.
            assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), source());
        }
    }

    @Test
    public void aTrackEndAdvancesByRepeatAndShuffle() {
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        Playlist list = playlist("p", "http://h/0", "http://h/1", "http://h/2");
        service.setPlaylist(list);

        // With ONE_TRACK, the end of track 1 restarts track 1 and resets its stored progress to 0.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        command("PLAY", 1);
        run(3000);
        shadowOf(player).invokeCompletionListener();
        run(100);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(0, cache.getItem("http://h/1").progress); // a finished track starts over
        command("NEXT", -1); // a manual step leaves the repeated track
        assertEquals("http://h/2", service.getCurrentItem().url);

        // With repeat off, the end of track 2, the last one, stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(player).invokeCompletionListener();
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Track 1 is last in the order [0, 2, 1], so its end wraps around to track 0.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        command("PLAY", 1);
        shadowOf(player).invokeCompletionListener(); // wraps to the first in the shuffled order
        run(100);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
    }

    @Test
    public void aSourceThatCannotPlayEndsStoppedWithAnError() {
        // Setting TONE as the source now throws, so PLAY fails before preparing: Stopped is
        // broadcast, then the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TONE), new IOException("refused"));
        service.setPlaylist(playlist("p", TONE, "http://h/live"));
        command("PLAY", 0);
        assertEquals("ERROR Unable to play " + TONE, heard.get(heard.size() - 1));
        assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 2));

        // Or it fails while preparing
        service.onStartCommand(new Intent(service.getActionPlay()).putExtra(X + "TRACK_INDEX", 1), 0, 2);
        // An error during preparation stops the service at once; its error broadcast is only
        // delivered once the looper runs.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(service.isStopped());
        assertFalse(service.isReady());
        run(0);
        assertEquals("ERROR Unable to play http://h/live", heard.get(heard.size() - 1));
    }

    @Test
    public void playForAnUnheldPlaylistHasTheManagerLoadItThenPlays() throws Exception {
        // Writes the playlist file that the manager will load, holding a different playlist from
        // the one the service has.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio592271_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist("Audio592271/list", "http://h/0", "http://h/1")).write(out);
        }
        service.setPlaylist(playlist("Audio592271/other", "http://h/0"));
        Intent load = Audio592271_PlaylistManager.createLoadIntent(app, "Audio592271_playlist.json");
        // The PLAY command names a playlist the service does not hold and carries a PendingIntent
        // that loads it, so the service stays stopped and fires that intent.
        service.onStartCommand(new Intent(service.getActionPlay())
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", "Audio592271/list")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertTrue(service.isStopped());

        Audio592271_PlaylistManager manager = Robolectric.buildService(Audio592271_PlaylistManager.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 2).get();
        // The manager loads the playlist on its own looper; the following 200 ms cover preparation
        // of track 1.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        run(200);
        assertTrue(service.isPlaying());
        assertEquals("Audio592271/list", service.getPlaylist().id);
        assertEquals("http://h/1", service.getCurrentItem().url);
    }

    @Test
    public void playForAnUnheldPlaylistPlaysOnceTheScreenHasExpandedIt() throws Exception {
        // Holds the server on the tracks' port; it is null when another server already serves
        // there.
        StandInServer server = PlaylistManagerTest.serverOnTrackPort();
        try {
            // Clears any loaded playlist, so the screen must build its list itself.
            Audio592271_PlaylistManager.setLoadedPlaylist(null);
            ScreenRig rig = new ScreenRig();
            // The play request for track 3 arrives before the screen starts, and it is carried out
            // once the screen has expanded the list.
            rig.audioService.onStartCommand(new Intent(service.getActionPlay())
                    .putExtra(X + "TRACK_INDEX", 3)
                    .putExtra(X + "PLAYLIST_ID", "Audio592271/playlist_1031777_833090_592271"), 0, 1);
            rig.start(); // no saved playlist file: the screen expands its list
            assertEquals(3, rig.audioService.getPlaylist().getCurrentIndex());
            assertEquals("http://localhost:8765/files/bell.wav", rig.audioService.getCurrentItem().url);
        } finally {
            if (server != null) server.stop();
        }
    }

    @Test
    public void anIdleUnboundServiceStopsItselfUnlessTheScreenKeepsIt() {
        service.setPlaylist(playlist("p", "http://h/0"));
        service.onBind(new Intent());
        // With a timeout of 0 while bound and not suspended, a stopped service must not stop
        // itself, even after 600 s.
        service.suspendTimeout = 0;
        service.setSuspended(false);
        command("PLAY", 0);
        command("STOP", -1);
        run(600000);
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.onUnbind(new Intent());
        // Unbound with a 1000 ms timeout, and counting from the pause: the command's 100 ms plus
        // 800 ms gives 900 ms, still below the timeout, and another 200 ms gives 1100 ms, past it.
        service.suspendTimeout = 1000;
        command("PLAY", 0);
        command("PAUSE", -1);
        run(800);
        assertFalse(shadowOf(service).isStoppedBySelf());
        run(200);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
