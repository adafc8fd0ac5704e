package com.melrotor.songs.lasthits;

import android.os.Environment;

import com.melrotor.songs.lasthits.CacheItem.CacheState;
import com.melrotor.songs.lasthits.FileDeleteTask.FileDeleteCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by address. Downloaded files live in getDirectory on external storage, and an
 * entry keeps only the file's name. It is read and written from several threads (the cache
 * service, the sync task, the saver), so the entries sit in a concurrent map.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleteResult(String filename, String currentPath, boolean success);
    }

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Returns null for a null or empty uri, otherwise the entry, added when missing. */
    private CacheItem addItem(String uri) {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    final boolean isLoaded(String uri) {
        return uri != null && items.containsKey(uri);
    }

    final boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    final CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    final CacheState getState(String uri) {
        return getItem(uri).state;
    }

    final String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.melrotor.songs.lasthits/cache/audio";
    }

    /** The full path of the entry's file, or "" when it has none. */
    final String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return (fileName != null && fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
    }

    /**
     * A name that no file in getDirectory and no entry has, "a1.mp3", "a2.mp3" and so on, with
     * the extension of the address's last segment.
     */
    final String newFileName(String uri) {
        String extension = "";
        String segment = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0 && segment.length() - dot <= 5 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = segment.substring(dot);
        }
        ArrayList<String> names = new ArrayList<String>();
        for (CacheItem item : items.values()) {
            names.add(item.fileName);
        }
        for (int i = 1; ; i++) {
            String name = "a" + i + extension;
            if (!names.contains(name) && !new File(getDirectory(), name).exists()) {
                return name;
            }
        }
    }

    /**
     * Gives the entry a new file name. The file of the name it replaces, if it exists, is deleted
     * and the outcome reported to deleteListener.
     */
    final void setPath(final String uri, String fileName) {
        CacheItem item = addItem(uri);
        if (item != null) {
            final String oldPath = getPath(uri);
            item.fileName = fileName;
            if (oldPath.length() > 0 && !oldPath.equals(getPath(uri)) && new File(oldPath).exists()) {
                new FileDeleteTask(new FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(uri, oldPath, success);
                        }
                    }
                }).execute(oldPath);
            }
        }
    }

    /** statusListener hears of each change of state. */
    final void setState(String uri, CacheState state) {
        CacheItem item = addItem(uri);
        if (item != null && item.state != state) {
            item.state = state;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    }

    final void setFlag(String uri, boolean cached) {
        CacheItem item = addItem(uri);
        if (item != null) {
            item.cached = cached;
        }
    }

    final void setProgress(String uri, int progress) {
        CacheItem item = addItem(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Takes in the entries of other, which win over those here, except that an entry of a
     * downloaded file is not replaced by one that is not downloaded.
     */
    final void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null || !item.cached || entry.getValue().cached) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    final void write(DataOutputStream out) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
