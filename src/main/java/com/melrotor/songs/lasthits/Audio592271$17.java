package com.melrotor.songs.lasthits;

/**
 * Track info callback bound to a single AudioItem.
 */
final class Audio592271$17
    implements TrackInfoListener
{

    Audio592271$17(Audio592271 audio592271, AudioItem audioitem)
    {
        this$0 = audio592271;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, and all fields are filled before dialog 2 is shown so the
        // dialog reads the new values.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Title and description always come from the item itself, never from the lookup result.
        this$0.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item never show.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }

    final Audio592271 this$0;
    final AudioItem item;
}
