/*
 * Shows a track's basic info on the screen: it closes the progress dialog, clears the pending
 * lookup, fills the info fields from the item's title and description alone, and opens the info
 * dialog.
 */
package com.melrotor.songs.lasthits;

final class BasicTrackInfoRunnable
    implements Runnable
{

    BasicTrackInfoRunnable(Audio592271 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio592271.DIALOG_PROGRESS);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and stream details are blanked so that no values from an earlier
        // track show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is shown, in the same order as
        // TrackInfoResultListener.
        activity.showDialog(Audio592271.DIALOG_TRACK_INFO);
    }

    final Audio592271 activity;
    final AudioItem item;
}
