package com.melrotor.songs.lasthits;

/** The tags a track info lookup found; a tag the track lacks is null. */
class TrackInfo
{
    final String title;
    final String album;
    final String artist;
    final String year;

    TrackInfo(String title, String album, String artist, String year)
    {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
