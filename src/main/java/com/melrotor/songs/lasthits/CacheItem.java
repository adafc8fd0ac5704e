package com.melrotor.songs.lasthits;

/**
 * One entry of the download cache. cached is set once the file is downloaded, fileName is the
 * file's name in AudioCacheMap's directory and progress the play position in milliseconds.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();
    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
