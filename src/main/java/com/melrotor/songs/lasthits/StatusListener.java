/*
 * Callback told when the cached file named by filename reaches a new CacheState.
 */
package com.melrotor.songs.lasthits;

import com.melrotor.songs.lasthits.CacheItem.CacheState;

public interface StatusListener {
    void onStatusChanged(String filename, CacheState state);
}
