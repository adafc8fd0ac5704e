/*
 * Each test gets a fresh Audio592271 from ScreenRig and reads its private playlist field by
 * reflection. It appends AudioItems to that playlist, then opens the track info dialog through
 * onContextItemSelected and polls until dialog 2 shows and dialog 3 is gone. Text fields read as
 * null when hidden, so assertNull means "not shown". The cases are a stream whose stats come from
 * StandInServer, failed stats lookups, an asset tagged through Robolectric's metadata shadow, and
 * a file with a blank title across activity recreation.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import server.StandInServer;

/** The track info dialog, opened from a track's context menu, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
    /**
     * Expected multi-line texts are joined with this JVM's line separator, matching the text the
     * dialog holds when run on it.
     */
    private static final String NL = System.getProperty("line.separator");
    private final ScreenRig rig = new ScreenRig();
    /**
     * JUnit 4 makes a new instance for each test method, so each test starts its own screen and
     * sees a playlist untouched by other tests.
     */
    private final Audio592271 screen = rig.start();
    /**
     * Read by field name at run time, so renaming the field in Audio592271 breaks every test here
     * without a compile error.
     */
    private final Playlist playlist = ReflectionHelpers.getField(screen, "playlist");

    @Test
    public void streamShowsSongTitleAndListenerFigures() throws Exception {
        // Port 0 lets the system choose a free port, so this test never collides with a server
        // already on 8765.
        StandInServer server = StandInServer.start(0);
        try {
            Dialog info = trackInfo(add("http://localhost:" + server.port() + "/stream", AudioItem.Type.STREAM));
            // No /stream connection is open during the lookup, so the page reports 0 current,
            // unique and peak listeners, while 32 and 128 are the fixed figures of that page.
            assertEquals("Radio" + NL + NL + "Stand-in Radio - Silence", text(info, R.id.title_text));
            assertEquals("Server is online" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("About it", text(info, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedStatsLookupShowsBasicInfoAndOnlyABadPageIsNotAskedAgain() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port with no listener, so the stats request
        // fails at connecting.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Dialog info = trackInfo(add("http://localhost:" + closedPort + "/stream", AudioItem.Type.STREAM));
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // A connection failure is not remembered; only a reachable page without statistics is.
        assertNull(screen.lastBadStatsUrl);

        AtomicInteger asked = new AtomicInteger();
        HttpServer plainSite = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Counts every request, so the check below can prove that the second dialog opening made
        // no new request.
        plainSite.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        plainSite.start();
        try {
            int item = add("http://localhost:" + plainSite.getAddress().getPort() + "/live", AudioItem.Type.STREAM);
            info.dismiss();
            // The page is reached but holds no figures, so the listener text stays hidden.
            assertNull(text(trackInfo(item), R.id.shoutcast_text));
            info.dismiss();
            assertEquals("Radio", text(trackInfo(item), R.id.title_text));
            // Two dialog openings for the same item, but only one request, because the URL was
            // remembered as a bad statistics page.
            assertEquals(1, asked.get());
        } finally {
            plainSite.stop(0);
        }
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // Any file-descriptor data source is keyed as "asset", so the metadata registered under
        // that key answers for assets opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bells");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringers");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Scans from index 0 for the first asset item; the test depends on the starting playlist
        // holding one.
        int asset = 0;
        while (!playlist.getItem(asset).isAsset()) asset++;
        Dialog info = trackInfo(asset);
        assertEquals("Bells", text(info, R.id.title_text));
        assertEquals("Ringers", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        // No album was registered for the key, so that field is hidden.
        assertNull(text(info, R.id.album_text));
    }

    @Test
    public void fileWithoutTitleFallsBackToTheTracksTitleAndSurvivesRotation() throws Exception {
        // No server is started here; the retriever shadow answers from metadata registered under
        // this exact URL string.
        String url = "http://localhost:8765/files/tone.wav";
        // An empty title makes the dialog fall back to the item's own title, "Radio", as checked
        // below.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        Dialog info = trackInfo(add(url, AudioItem.Type.FILE));
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Tests", text(info, R.id.album_text));
        assertNull(text(info, R.id.artist_text));

        // Recreating the activity mimics rotation; showingTrackInfo must come back through the
        // saved state for the dialog to be shown again.
        rig.controller.recreate();
        Audio592271 rotated = rig.controller.get();
        assertTrue(rotated.showingTrackInfo);
        // Android shows the saved dialog again; Robolectric keeps managed dialogs out of the saved state.
        rotated.showDialog(2);
        info = shadowOf(rotated).getDialogById(2);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Tests", text(info, R.id.album_text));
        assertEquals("About it", text(info, R.id.description_text));
    }

    private int add(String url, AudioItem.Type type) {
        // Appends straight to the items list; the new index is the last one, which trackInfo
        // passes as the menu item id.
        playlist.items.add(new AudioItem(url, "Radio", "About it", type));
        return playlist.size() - 1;
    }

    /** Picks Track info in the item's context menu and waits for the info dialog. */
    private Dialog trackInfo(int item) throws InterruptedException {
        // The menu item's id carries the playlist index; the handler is called directly, without
        // opening a menu.
        RoboMenuItem menuItem = new RoboMenuItem(item);
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
        ShadowActivity shadow = shadowOf(screen);
        // Polls up to 1000 times with a 10 ms sleep after each miss, so it waits at least ten
        // seconds before failing.
        for (int i = 0; i < 1000; i++) {
            ScreenRig.idle();
            // The progress dialog is removed as the info dialog shows
            if (shadow.getLastShownDialogId() == 2 && shadow.getDialogById(3) == null) {
                return shadow.getDialogById(2);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the track info dialog never showed");
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A missing id throws NullPointerException and a view that isn't a TextView throws
        // ClassCastException; any visibility other than VISIBLE gives null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
