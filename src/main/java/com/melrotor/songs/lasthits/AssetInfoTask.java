/*
 * Opens a MediaMetadataRetriever on the byte range the asset descriptor marks inside the packaged
 * assets and returns the inherited read result. It returns null when the retriever throws, and it
 * releases the retriever and closes the descriptor whatever happens.
 */
package com.melrotor.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title, album, artist and year of a track shipped in the app's assets. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetInfoTask(TrackInfoTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first descriptor is read, so a caller passes exactly one, freshly opened,
            // that it won't reuse.
            AssetFileDescriptor file = files[0];
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
            try
            {
                files[0].close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
