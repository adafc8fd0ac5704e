/*
 * Operations on downloaded-audio cache entries, each naming its entry by the track's uri string,
 * the key under which AudioCacheMap stores its CacheItem entries.
 */
package com.melrotor.songs.lasthits;

import android.app.PendingIntent;

import com.melrotor.songs.lasthits.CacheItem.CacheState;

public interface AudioCacheApi {
    boolean enqueueDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemStatus(String uri, CacheState status);

    void setItemFlag(String uri, boolean flag);

    void setItemProgress(String uri, int progress);

    boolean deleteItem(String uri);

    String getItemPath(String uri);
}
