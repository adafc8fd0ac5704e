/*
 * Checks StreamInfoTask.parse on statistics pages. Seven comma-separated fields in the body give a
 * ListenerStats, while too few fields, a non-numeric figure or a reply with no HTML give the
 * BAD_STATS or NO_STATS_PAGE markers.
 */
package com.melrotor.songs.lasthits;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StreamStatsParseTest {
    @Test
    public void readsAllFiguresAndASongTitleWithCommas() {
        // Only the first six commas split figures, so the title keeps its own commas, and the head
        // markup before BODY is skipped.
        ListenerStats s = (ListenerStats) StreamInfoTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>4,1,9,32,3,128,Band, The - Song, Live</body></html>");
        assertEquals("4 1 9 32 3 128 Band, The - Song, Live", s.currentListeners + " " + s.serverStatus + " "
                + s.peakListeners + " " + s.maxListeners + " " + s.uniqueListeners + " " + s.bitrate + " " + s.getSongTitle());
    }

    @Test
    public void refusesPagesThatHoldNoStatistics() {
        assertEquals(StreamInfoTask.BAD_STATS, StreamInfoTask.parse("<html><body>4,1,9,32</body></html>"));
        assertEquals(StreamInfoTask.BAD_STATS, StreamInfoTask.parse("<html><body>4,1,x,32,3,128,Song</body></html>"));
        assertEquals(StreamInfoTask.NO_STATS_PAGE, StreamInfoTask.parse("ICY 200 OK\r\n\r\n"));
    }
}
