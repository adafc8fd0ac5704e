package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.StandInServer;

/** The playlist's play-order rules, its file and its expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Application app = RuntimeEnvironment.getApplication();

    static Playlist tracks(int n) {
        String[] urls = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            urls[i] = "http://localhost/" + i + ".mp3";
            types[i] = "FILE";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = "Audio592271/list";
        builder.format = Playlist.PlaylistBuilder.Format.RESOURCES;
        // The same array is passed as URLs, titles and descriptions.
        return builder.setTracks(urls, urls, urls, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModes() {
        Playlist p = tracks(3);
        // With no track chosen yet, a manual next gives the first index.
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(2);
        // Without repeat, completing the last track gives -1 and leaves the current index at 2.
        assertEquals(-1, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Going back from the first track without repeat also gives -1.
        assertEquals(-1, p.previous());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: previous from 0 gives 2, then a completed next from
        // 2 gives 0.
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track on completion, but a manual next moves on to 1 and
        // makes it current.
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.isCurrentIndex(1));
        assertEquals("http://localhost/1.mp3", p.getCurrentItem().url);

        p.setCurrentIndex(7);
        // An index beyond the 3 tracks clears the current index to -1.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(3));
        assertNull(p.getUrl(-1));
        // An empty playlist has nothing to advance to.
        assertEquals(-1, tracks(0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndIsFollowed() {
        Playlist p = tracks(6);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Shuffling puts the current track (4) first, and the order is a permutation of all six
        // indexes.
        assertEquals(Integer.valueOf(4), p.shuffleOrder.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(p.shuffleOrder));
        List<Integer> played = new ArrayList<>();
        played.add(4);
        // Completed advances follow shuffleOrder until its end gives -1.
        for (int i; (i = p.next(Playlist.AdvanceReason.COMPLETED)) != -1; ) played.add(i);
        assertEquals(p.shuffleOrder, played);
        // From the last shuffled track, previous steps back to the fifth entry of the order.
        assertEquals(p.shuffleOrder.get(4), Integer.valueOf(p.previous()));

        p.items.add(new AudioItem("x.wav", "X", null, AudioItem.Type.ASSET));
        p.next(Playlist.AdvanceReason.MANUAL);
        // After a seventh item is added, the next advance widens the order to cover it.
        assertEquals(7, p.shuffleOrder.size());
    }

    @Test
    public void samePlaylistMeansSameIdentityNotSameObject() {
        Playlist a = tracks(2);
        Playlist b = tracks(1);
        // Identity follows the id: two playlists with different track counts still count as the
        // same.
        assertTrue(a.isSamePlaylist(b));
        b.id = "Audio592271/other";
        assertFalse(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        // "Audio592271/list" is split at the slash into the audio folder and the name.
        assertEquals("list", a.name);
        assertEquals("Audio592271", a.audioFolder);
    }

    @Test
    public void fileReadsBackAnEqualPlaylist() throws Exception {
        Playlist p = tracks(3);
        p.items.get(1).artist = "Someone";
        p.items.get(2).type = AudioItem.Type.STREAM;
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Every field compared below is given a value other than the default before writing.
        p.shuffle();
        p.tag = Audio592271.class.getName();
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            out.write(stream);
        }

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.read(app, "p.json");
        // A successful read ends in the DONE state and keeps the written timestamp.
        assertEquals(Playlist.PlaylistFile.State.DONE, in.state);
        assertEquals(out.timestamp, in.timestamp);
        Playlist q = new Playlist(in, app, (byte) 0);
        assertTrue(q.isSamePlaylist(p));
        // Wrapping both sides in lists lets one assertion compare each field pair with equals.
        assertEquals(Arrays.asList(p.items, p.shuffleOrder, p.getCurrentIndex(), p.repeatMode, p.shuffleMode, p.tag, p.audioFolder),
                Arrays.asList(q.items, q.shuffleOrder, q.getCurrentIndex(), q.repeatMode, q.shuffleMode, q.tag, q.audioFolder));

        try {
            // A missing file throws instead of ending in some state.
            new Playlist.PlaylistFile().read(app, "missing.json");
            throw new AssertionError("read a missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expansionReplacesListsByTheirTracksAndSkipsFailedFetches() throws Exception {
        // Port 0 lets the system choose a free port, which server.port() reports.
        StandInServer server = StandInServer.start(0);
        try {
            String base = "http://localhost:" + server.port() + "/files/";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio592271/list", "list");
            expander.description = "d";
            // Three entries: an asset kept as it is, a list fetched from the server, and a list
            // whose fetch is expected to fail.
            Playlist p = expander.addTracks(new String[]{"chime.wav", base + "more.m3u", base + "gone.m3u"},
                    new String[]{"Chime", "More", "Gone"}, new String[]{"c", "m", "g"},
                    new String[]{"ASSET", "PLAYLIST", "PLAYLIST"}).build();
            assertEquals(Playlist.PlaylistExpander.State.DONE, expander.state);
            // The "More" list expands in place into two FILE tracks that take its description "m";
            // "low.wav" takes its file name as its title, and "Gone" leaves no item.
            assertEquals(Arrays.asList(
                    new AudioItem("chime.wav", "Chime", "c", AudioItem.Type.ASSET),
                    new AudioItem(base + "bell.wav", "Bell", "m", AudioItem.Type.FILE),
                    new AudioItem(base + "low.wav", "low.wav", "m", AudioItem.Type.FILE)), p.items);
            assertEquals("d", p.description);

            // An endless answer is cut off by cancel().
            final Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander("Audio592271/list", "list");
            // Titles and descriptions may be null.
            endless.addTracks(new String[]{"http://localhost:" + server.port() + "/stream"}, null, null, new String[]{"PLAYLIST"});
            // build() blocks the test thread, so cancel() has to come from another thread.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                endless.cancel();
            }).start();
            // A cancelled build gives null.
            assertNull(endless.build());
            assertTrue(endless.isCancelled());
        } finally {
            server.stop();
        }
    }
}
