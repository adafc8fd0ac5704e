package com.melrotor.songs.lasthits;

/**
 * Track info callback bound to a single AudioItem.
 */
final class TrackInfoResultListener
    implements TrackInfoListener
{

    TrackInfoResultListener(Audio592271 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed first, and all fields are filled before the track info
        // dialog is shown so the dialog reads the new values.
        activity.removeDialog(Audio592271.DIALOG_PROGRESS);
        activity.trackInfoTask = null;
        // Title and description always come from the item itself, never from the lookup result.
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item never show.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(Audio592271.DIALOG_TRACK_INFO);
    }

    final Audio592271 activity;
    final AudioItem item;
}
