/*
 * Runs queued download requests one at a time on the service's worker thread, streaming each
 * response body into the target file and reporting each stage through local broadcasts. Cancel
 * requests do not wait in the queue: onStartCommand records a cancel time per address in
 * cancelTimes, and onHandleIntent checks that map before it connects and again before every read.
 * Each broadcast copies the request's extras, so a receiver can match a report to the request it
 * sent. A download that fails or is cancelled after it started deletes its target file before
 * reporting.
 */
package com.melrotor.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH on the IntentService worker thread, one intent at a time,
 * asking with ACCEPT_HEADER. DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED,
 * CANCELLED and ERROR (with ERROR_MESSAGE) go out as local broadcasts carrying every extra the
 * request had. A response whose type is listed in UNACCEPTABLE_MIME_TYPES keeps no file.
 */
public class FileDownloader extends IntentService {
    /**
     * The latest CANCEL TIMESTAMP for each address. A download of that address requested at or
     * before it is dropped, whether it is queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate and used only from onHandleIntent, so it is ready before the first request
     * is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on arrival, because onHandleIntent would see it only after the
        // running download ends.
        if (intent != null && "com.melrotor.songs.lasthits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
            if (uri != null) {
                // A cancel with no TIMESTAMP uses its arrival time. A later cancel for the same
                // address replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra("com.melrotor.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent still goes through the normal queue; onHandleIntent recognises it and
        // returns without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request is dropped if its own timestamp is not after the recorded cancel. For example,
        // after a cancel stamped 1000, a request stamped 1000 or 900 is dropped and one stamped
        // 1001 goes ahead.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        Intent intent = new Intent("com.melrotor.songs.lasthits.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The outgoing intent carries all of the request's extras, including FROM_URI and TO_PATH,
        // so listeners know which download the report is about.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.melrotor.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.melrotor.songs.lasthits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.melrotor.songs.lasthits.extra.FROM_URI");
        // A request without TIMESTAMP counts as time 0, so any cancel recorded for its address
        // drops it.
        long timestamp = intent.getLongExtra("com.melrotor.songs.lasthits.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.melrotor.songs.lasthits.extra.TO_PATH"));
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // An existing file is kept unless OVERWRITE is set. The request then fails before any
        // connection is opened.
        if (file.exists() && !intent.getBooleanExtra("com.melrotor.songs.lasthits.extra.OVERWRITE", false)) {
            broadcast(intent, "ERROR", getString(R.string.download_failed, uri, file.getName()));
            return;
        }
        // DOWNLOADING goes out before connecting, so listeners hear of the attempt even if the
        // connection then fails.
        broadcast(intent, "DOWNLOADING", null);
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.melrotor.songs.lasthits.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // The media type is compared without its parameters: "text/html; charset=UTF-8"
            // counts as text/html.
            String type = connection.getContentType();
            String mediaType = (type != null) ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melrotor.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
            // Only 2xx codes pass, because the code is divided by 100: 200 and 206 give 2, while
            // 404 gives 4 and 302 gives 3.
            if (code / 100 != 2) {
                error = getString(R.string.download_failed, uri, "HTTP " + code);
            } else if (unacceptable != null && unacceptable.contains(mediaType.toLowerCase())) {
                error = getString(R.string.download_failed, uri, mediaType);
            } else {
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as TOTAL_BYTES.
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long lastProgress = 0;
                    int count;
                    // Cancellation is checked before each read. When the loop stops because of a
                    // cancel, cancelled stays true; when it stops at end of stream, the last check
                    // left cancelled false.
                    while (!(cancelled = isCancelled(uri, timestamp)) && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Progress goes out at most twice a second.
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk is always reported, and
                        // later reports come at least 500 ms apart.
                        if (now - lastProgress >= 500) {
                            lastProgress = now;
                            Intent progress = new Intent(intent);
                            progress.putExtra("com.melrotor.songs.lasthits.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.melrotor.songs.lasthits.extra.TOTAL_BYTES", total);
                            broadcast(progress, "PROGRESS", null);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            error = getString(R.string.download_failed, uri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A partly written file is deleted here. A file rejected for its status code or media type
        // was never opened for writing.
        if (cancelled || error != null) {
            file.delete();
            broadcast(intent, cancelled ? "CANCELLED" : "ERROR", error);
        } else {
            broadcast(intent, "DOWNLOADED", null);
        }
    }
}
