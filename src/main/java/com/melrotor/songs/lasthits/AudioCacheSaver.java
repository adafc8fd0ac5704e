package com.melrotor.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME into that file in the app's private files and
 * answers SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /** Set when the service is stopped, so a save still running is dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FILENAME");
        String result = save(filename, AudioCacheService.getCacheMap(filename));
        Intent broadcastIntent = new Intent("com.melrotor.songs.lasthits.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.melrotor.songs.lasthits.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Started as a foreground service, it goes foreground while it writes. The map goes into a
     * temporary file that replaces filename only when the save was not cancelled, so the file
     * holds either the old map or the new one. Returns SAVED, CANCELLED or ERROR.
     */
    final String save(String filename, AudioCacheMap map) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && map != null) {
            File temp = getFileStreamPath(filename + ".tmp");
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(temp.getName(), Context.MODE_PRIVATE)));
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else if (temp.renameTo(getFileStreamPath(filename))) {
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            temp.delete();
        }
        stopForeground(true);
        return result;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
