package com.melrotor.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService before it broadcasts LOADED. Otherwise it answers FILE_NOT_FOUND, ERROR or
 * CANCELLED. FILENAME and MERGE_AND_DELETE go back with every answer.
 */
public class AudioCacheLoader extends IntentService {
    /** Set when the service is stopped, so a load still running is dropped. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap map = read(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.melrotor.songs.lasthits.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.melrotor.songs.lasthits.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.melrotor.songs.lasthits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
