/*
 * onHandleIntent reads the item, the asset folder and the sound type from the intent extras and
 * hands them to setSound. setSound chooses the public folder and the media store flags, gets the
 * audio stream from openAudio and writes it with copy, either through the media store or into a
 * file it then registers. Each intent is handled on its own, and one broadcast follows it whatever
 * the outcome.
 */
package com.melrotor.songs.lasthits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound on the IntentService worker
 * thread. The track's audio (an asset under the playlist's audio folder, or the file at its url)
 * is copied into the public folder for that kind of sound, added to the media store as that kind
 * and made the default. The result goes out as the local broadcast RINGTONE_SET, or ERROR on any
 * failure.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ERROR is the starting value, so a null item, a false result from setSound or a thrown
        // exception all end in the error broadcast.
        String action = "com.melrotor.songs.lasthits.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("com.melrotor.songs.lasthits.SetRingtoneService.AUDIO_ITEM");
            String audioFolder = intent.getStringExtra("com.melrotor.songs.lasthits.SetRingtoneService.AUDIO_FOLDER");
            // When the extra is absent, -1 matches none of the RingtoneManager types, so setSound
            // returns false.
            int ringtoneType = intent.getIntExtra("com.melrotor.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", -1);
            if (item != null && setSound(item, audioFolder, ringtoneType)) {
                action = "com.melrotor.songs.lasthits.SetRingtoneService.RINGTONE_SET";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This sits outside the try, so each handled intent sends exactly one of the two
        // broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private boolean setSound(AudioItem item, String audioFolder, int ringtoneType) throws IOException {
        String directory;
        // The type picks both the public folder and which IS_ flag is set. Any other value fails
        // before anything is opened, written or inserted.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // For a url such as "songs/hit.mp3" the last segment is "hit.mp3". It names the stored
        // file and is also the title when the item has none.
        String fileName = Uri.parse(item.url).getLastPathSegment();
        // Lower-casing lets "HIT.MP3" match the map's lower-case extensions. An extension the map
        // doesn't know gives null, which the next lines replace with audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag matching the checked type is true, and the sound is marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The audio is opened before either branch, so a missing asset or an unreachable url
        // throws before any row is inserted or any file is created.
        InputStream in = openAudio(item, audioFolder);
        Uri soundUri;
        // From Android 10 the media store takes a display name and a relative path and creates the
        // file itself. Before that, the file is written directly and its path is given in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store writes the file into the public folder named by the relative path
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            soundUri = resolver.insert(contentUri, values);
            // copy closes both the input stream and the media store's output stream.
            copy(in, resolver.openOutputStream(soundUri));
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored. An existing folder is fine, and a folder that can't
            // be made shows up as the FileOutputStream throwing.
            folder.mkdirs();
            File file = new File(folder, fileName);
            copy(in, new FileOutputStream(file));
            // A file set before from the same track is replaced in the media store
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The size is read after copy has closed the output, so it is the full written length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            soundUri = resolver.insert(contentUri, values);
        }
        // A null uri means the media store refused the row. The system default is then left as it
        // was, and the caller broadcasts ERROR.
        if (soundUri == null) {
            return false;
        }
        // Writing the system default needs permission to modify system settings. A refusal throws,
        // and onHandleIntent reports that as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        return true;
    }

    private InputStream openAudio(AudioItem item, String audioFolder) throws IOException {
        String url = item.url;
        // An asset is opened relative to the folder: folder "audio" with url "hit.mp3" opens
        // "audio/hit.mp3", and a null or empty folder opens the url as it stands.
        if (item.isAsset()) {
            return getAssets().open(audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url);
        }
        // Other urls are read from the network when they are http or https, and otherwise as a
        // local file path.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new URL(url).openStream();
        }
        return new FileInputStream(url);
    }

    /**
     * Copies in 8 KB chunks until the end of the stream. The finally closes both streams even when
     * a read or write fails, so callers don't close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
