/*
 * Opens the Audio592271 screen through ScreenRig while StandInServer holds the tracks' port, then
 * checks the list after start, after Refresh, and row by row. Each test clears the static loaded
 * playlist first, so the screen expands and saves the list anew. layout() then measures the window
 * at 480×1600 so the RecyclerView creates child views that getChildAt can reach. server is null
 * when another holder already has the port, and teardown stops only a server this test started.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import server.StandInServer;

/** The screen with its expandable playlist: start, Refresh, and the list's rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    StandInServer server;
    ScreenRig rig;
    Audio592271 screen;
    RecyclerView list;

    @Before
    public void startScreen() throws Exception {
        // May be null if the port is already served; the tests then rely on that holder.
        server = PlaylistManagerTest.serverOnTrackPort();
        Audio592271_PlaylistManager.setLoadedPlaylist(null);
        rig = new ScreenRig();
        screen = rig.start();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView has no child views until it is measured and laid out.
        layout();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    void layout() {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /**
     * row is a child index; it equals the adapter position only while the list is unscrolled and
     * all rows are laid out, as five rows in 1600 pixels are.
     */
    String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void startExpandsTheRemoteListSavesItAndShowsTheTracks() {
        // Five tracks after start, the same count the manager test asserts after EXPAND.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Stand-in Radio", text(2, R.id.track_row_title));
        assertEquals("Live stream", text(2, R.id.track_row_description));
        assertEquals("Bell", text(3, R.id.track_row_title));
        // Starting the screen both expanded and saved the list.
        assertEquals(PlaylistStatus.SAVED, Audio592271_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio592271_playlist.json").exists());
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpandedAgain() {
        // refreshItem is a private field, read here by reflection.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
        Playlist before = ((TrackListAdapter) list.getAdapter()).playlist;
        assertFalse(refresh.isActionViewExpanded());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh is queued, the item's action view is expanded; this is the progress
        // indicator.
        assertTrue(refresh.isActionViewExpanded());
        rig.runServices();
        // Running the started services finishes the expansion and collapses the action view.
        assertFalse(refresh.isActionViewExpanded());
        Playlist after = ((TrackListAdapter) list.getAdapter()).playlist;
        // A new Playlist object replaces the adapter's old one rather than being updated in place.
        assertNotSame(before, after);
        assertEquals(5, after.size());
    }

    @Test
    public void rowsMarkTheCurrentTrackAndPassOnTapsAndLongPresses() {
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        Playlist playlist = adapter.playlist;
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        // Rows change only after they are rebound, so the adapter is notified and laid out again.
        adapter.notifyDataSetChanged();
        layout();
        ImageView mark = (ImageView) list.getChildAt(1).findViewById(R.id.track_row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // Drawable instances differ, so their constant states are compared to confirm the pause
        // icon.
        assertSame(screen.getDrawable(android.R.drawable.ic_media_pause).getConstantState(), mark.getDrawable().getConstantState());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.track_row_state).getVisibility());
        playlist.playerState = AudioService.PlaybackState.Stopped;
        adapter.notifyDataSetChanged();
        layout();
        // With playback stopped, even the current row hides its mark.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.track_row_state).getVisibility());

        list.getChildAt(3).performClick();
        // Tapping a row makes it the current track.
        assertEquals(3, playlist.getCurrentIndex());

        list.getChildAt(4).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The first entry of the long-press dialog stores that row's item on the screen.
        assertSame(playlist.getItem(4), screen.pendingTrackItem);
    }
}
