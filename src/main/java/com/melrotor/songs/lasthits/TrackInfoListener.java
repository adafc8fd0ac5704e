package com.melrotor.songs.lasthits;

/** Receives the result of a track info lookup, or null when there is none. */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
