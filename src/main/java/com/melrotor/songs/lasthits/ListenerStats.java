/*
 * Holds the figures of one statistics page as final fields set only by the constructor, so an
 * instance never changes after it is built.
 */
package com.melrotor.songs.lasthits;

/** The figures of a Shoutcast server's statistics page (7.html). */
final class ListenerStats
{
    /**
     * Built once with every count at zero; empty() returns this same object each time it is
     * called.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no statistics". */
    static ListenerStats empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
