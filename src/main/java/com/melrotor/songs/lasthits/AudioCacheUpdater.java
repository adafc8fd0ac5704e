package com.melrotor.songs.lasthits;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melrotor.songs.lasthits.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a download into a cache file other than the active one. SET_DOWNLOADED marks KEY as
 * downloaded into PATH in the map of AUDIO_CACHE_FILENAME (the registered map, or else the one in
 * that file), saves that file and answers SAVED, CANCELLED or ERROR with every extra it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.melrotor.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.KEY");
            String path = intent.getStringExtra("com.melrotor.songs.lasthits.extra.PATH");
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            try {
                if (map == null) {
                    map = AudioCacheLoader.read(this, filename);
                }
                map.setPath(uri, new File(path).getName());
                map.setFlag(uri, true);
                map.setState(uri, CacheState.DOWNLOADED);
            } catch (IOException e) {
                map = null;
            }
            // save goes foreground even without a map, as a foreground start must.
            String result = save(filename, map);
            Intent broadcastIntent = new Intent("com.melrotor.songs.lasthits.AudioCacheUpdater.broadcast." + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
