/*
 * Drives the screen's player controls through a ScreenRig, so that clicks reach AudioService and
 * its broadcasts update the views. Before each test it serves the files on port 8765 when that
 * port is free, makes every track 125 s long with 100 ms of preparation, clears the loaded
 * playlist and the cached positions, and starts the screen. row lays out the window at a fixed
 * size so that the list has child views. click runs the services and then 100 ms of the main
 * looper, so preparation ends and the views update before the checks.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;

import server.StandInServer;

/** The screen's player controls, run through the screen and the playback service as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    static final String TONE = "http://localhost:8765/files/tone.wav";
    /**
     * Null when port 8765 was already bound; stopServer then leaves that server running.
     */
    StandInServer server;
    ScreenRig rig;
    Audio592271 screen;
    AudioService service;

    @Before
    public void startScreen() throws Exception {
        try {
            server = StandInServer.start(8765);
        } catch (BindException alreadyRunning) {
            // The README's stand-in server serves the same files.
        }
        // Every track holds 2:05 of audio that takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 100));
        // Clears any loaded playlist left by an earlier test, so the screen builds its own.
        Audio592271_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // positions from earlier tests
        rig = new ScreenRig();
        screen = rig.start();
        service = rig.audioService;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    View row(int position) {
        // A measure and layout pass at 480 × 1600 creates the list's rows; without it the list has
        // no children.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    void click(View view) {
        view.performClick();
        rig.runServices();
        // 100 ms covers each track's preparation.
        run(100);
    }

    void menu(int id) {
        // Menu items run the services but do not advance the main looper's clock.
        shadowOf(screen).clickMenuItem(id);
        rig.runServices();
    }

    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void aTappedRowPlaysWithTickingClockThenPausesBlinkingResumesAndStops() {
        click(row(1));
        assertEquals("Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_state).getVisibility());
        run(2000);
        // 2000 ms of playback shows as "0:02", and the 125000 ms duration shows as "2:05".
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("2:05", text(R.id.time_total));

        click(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        int before = shown(R.id.time_current);
        run(500);
        // While paused the current time blinks, so its visibility changes within 500 ms.
        assertNotEquals(before, shown(R.id.time_current));

        click(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        run(1000);
        // 2000 ms before the pause, plus the resume click's 100 ms, plus 1000 ms, gives 3100 ms,
        // shown as "0:03".
        assertEquals("0:03", text(R.id.time_current));

        click(screen.findViewById(R.id.stop));
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void aPausedServiceStopsItselfAfterItsTimeoutOnceTheScreenHasStopped() {
        click(row(1));
        click(screen.findViewById(R.id.pause));
        // The screen is paused and stopped, but onUnbind must still be called by hand.
        rig.controller.pause().stop();
        service.onUnbind(new Intent()); // the host's part, once the screen has unbound the last client
        // 60 s of looper time is enough for the paused service's suspend timeout to run out.
        run(60000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextPreviousAndTheStopMenuItemDriveTheService() {
        click(row(1));
        // Track 2 is a stream, so the service reports streaming after moving to it.
        click(screen.findViewById(R.id.next));
        assertEquals("Stand-in Radio", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStreaming());
        click(screen.findViewById(R.id.prev));
        assertEquals("Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stopping, the playing marker on the Tone row is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.track_row_state).getVisibility());
    }

    @Test
    public void theSeekBarSeeksAndTheCacheKeepsThePosition() {
        click(row(1));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A change from the user, with fromUser true, seeks the player to 60000 ms and stores that
        // position in the cache entry.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        run(0);
        assertEquals(60000, service.getCurrentPosition(), 50);
        assertEquals("1:00", text(R.id.time_current));
        assertEquals(60000, rig.cacheService.getItem(TONE).progress);
    }

    @Test
    public void shareTellsTheTrackAndItsAddressAndGoToCurrentTrackToasts() {
        click(row(1));
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone " + TONE, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuReachTheServiceAndAreSaved() {
        // One shuffle click turns shuffle on, and two repeat clicks reach ALL_TRACKS, each click
        // announced by a toast.
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(screen.findViewById(R.id.indicator_repeat));
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The menu items set the modes directly, and the resulting modes are checked in the
        // service, on the repeat icon and in the saved preferences.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        SharedPreferences saved = screen.getSharedPreferences("com.melrotor.songs.lasthits.AudioActivity", 0);
        assertEquals("SEQUENTIAL", saved.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", saved.getString("REPEAT_MODE", null));
    }

    @Test
    public void theTitleShowsWhyATrackCannotPlay() {
        // Setting the stream's source now throws, so tapping row 2 fails and the title shows the
        // reason.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("refused"));
        click(row(2));
        assertEquals("Unable to play Stand-in Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }
}
