package com.melrotor.songs.lasthits;

/**
 * Shows the track info dialog with only the item's title and description, leaving the looked-up
 * fields empty.
 */
final class Audio592271$18
    implements Runnable
{

    Audio592271$18(Audio592271 audio592271, AudioItem audioitem)
    {
        this$0 = audio592271;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2), in the same order as Audio592271$17.
        this$0.showDialog(2);
    }

    final Audio592271 this$0;
    final AudioItem item;
}
