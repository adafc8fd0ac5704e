/*
 * Reads a track's tags in the background by pointing a MediaMetadataRetriever at the first url
 * passed in. read builds the TrackInfo, and the base class's onPostExecute hands it to the
 * listener.
 */
package com.melrotor.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title, album, artist and year of a track from its address. */
final class ShoutcastInfoTask extends TrackInfoTask<String>
{
    ShoutcastInfoTask(TrackInfoTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A source that can't be read throws here, giving null, so the listener receives
            // all-null tags.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            release(retriever);
        }
    }
}
