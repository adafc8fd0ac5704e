package com.melrotor.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups that the screen holds while its progress dialog shows. Each
 * lookup reads one source in the background and hands its result to its listener on the main
 * thread; a cancelled lookup reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
    interface Listener
    {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Listener listener;

    /** A lookup whose result goes to listener; one with a listener of its own passes null. */
    TrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    /** Reads the tags of the retriever's source; a tag the source lacks stays null. */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception ignored)
        {
        }
    }

    /** Hands a metadata result to the listener; a source that could not be read gives no tags. */
    @Override
    protected void onPostExecute(Object result)
    {
        TrackInfo info = result instanceof TrackInfo ? (TrackInfo) result : new TrackInfo(null, null, null, null);
        listener.onTrackInfo(info.title, info.album, info.artist, info.year);
    }
}
