/*
 * Holds one screen's tracks and the current position in them, and decides which track comes next
 * under the shuffle and repeat modes. There are three ways to fill it. PlaylistBuilder builds it
 * from resource string arrays. PlaylistExpander builds it by fetching the remote .m3u lists those
 * arrays name. PlaylistFile reads a saved JSON copy, which the PlaylistFile constructor then turns
 * into a new Playlist. next and previous both go through advance, which works through shuffleOrder
 * when shuffling. When shuffleOrder is missing or no longer matches the track count, advance calls
 * shuffle to rebuild it.
 */
package com.melrotor.songs.lasthits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of one screen, with the play position and the shuffle and repeat modes. The id is
 * the playlist's path: its folder part names the asset folder of ASSET tracks and its last part
 * is the name.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** COMPLETED: the track ended by itself; MANUAL: the user asked for another track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Created on first use by ensureInitialized and shared by every playlist's shuffle.
     */
    private static Random random;

    public String id;
    public String name;
    public String audioFolder;
    public String description;
    public String author;
    public String category;
    public String coverImage;
    public Object options;
    public Object tag;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /**
     * Example: "music/rock/best" gives name "best" and folder "music/rock". "best" has no slash
     * and gives no folder. "/best" has its slash at 0 and also gives no folder. A null path leaves
     * both name and folder null.
     */
    Playlist(String path) {
        id = path;
        if (path != null) {
            int slash = path.lastIndexOf('/');
            name = path.substring(slash + 1);
            audioFolder = slash > 0 ? path.substring(0, slash) : null;
        }
    }

    /** The playlist that a PlaylistFile has read. */
    Playlist(PlaylistFile file, Context context, byte unused) {
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        audioFolder = p.audioFolder;
        description = p.description;
        author = p.author;
        category = p.category;
        coverImage = p.coverImage;
        tag = p.tag;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        // The item list and the shuffle order are copied into new lists, so adding or removing
        // tracks here does not change the file's playlist. The AudioItem objects themselves are
        // shared.
        items = new ArrayList<>(p.items);
        shuffleOrder = p.shuffleOrder == null ? null : new ArrayList<>(p.shuffleOrder);
        currentIndex = p.currentIndex;
    }

    /**
     * The method is synchronized so that the null check and the creation of random happen
     * together.
     */
    static synchronized void ensureInitialized() {
        if (random == null) random = new Random();
    }

    /** True when the screen's tracks hold a remote playlist that expansion must replace. */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio592271_track_types)) {
            if (typeOf(type) == AudioItem.Type.PLAYLIST) return true;
        }
        return false;
    }

    /**
     * The name is trimmed and upper-cased with Locale.US, so " playlist " gives PLAYLIST on any
     * device locale. A name that is not a Type constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static AudioItem.Type typeOf(String type) {
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /** The parallel resource arrays as tracks; a missing title or description is null. */
    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The files array sets the count. For example, 3 files with 2 titles give a third item
        // with a null title. A missing type means FILE, and a null files array gives an empty
        // list.
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; files != null && i < files.length; i++) {
            list.add(new AudioItem(files[i],
                    titles != null && i < titles.length ? titles[i] : null,
                    descriptions != null && i < descriptions.length ? descriptions[i] : null,
                    types != null && i < types.length ? typeOf(types[i]) : AudioItem.Type.FILE));
        }
        return list;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Example: on a 3-track playlist, setCurrentIndex(5) and setCurrentIndex(-2) both leave the
     * index at -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The same logical playlist (maybe another copy of it), told by its identity fields. */
    public boolean isSamePlaylist(Playlist other) {
        // Only id, name and source are compared, so two copies with different tracks or positions
        // still count as the same playlist.
        return other != null
                && Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(source, other.source);
    }

    /** A new random order of all tracks; the current track comes first. */
    public void shuffle() {
        // Example: 4 tracks, current 2, shuffled order [3,2,0,1]. Removing 2 gives [3,0,1], and
        // putting it first gives [2,3,0,1].
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove delete the element with that value, not the element at
            // that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** Moves on and returns the new current index, or -1 when playback should stop. */
    public int next(AdvanceReason reason) {
        return advance(1, reason);
    }

    public int previous() {
        return advance(-1, AdvanceReason.MANUAL);
    }

    /**
     * When this returns -1, currentIndex is left unchanged.
     */
    private int advance(int step, AdvanceReason reason) {
        int size = size();
        if (size == 0) return -1;
        // Repeat of one track applies only when the track finished by itself; a manual next or
        // previous still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // The order is rebuilt when its size no longer matches the track count, for example after
        // tracks were added.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size)) shuffle();
        // When shuffling, pos is a position in shuffleOrder rather than a track index. A current
        // index of -1 is not in the order, so indexOf gives -1 and the start rule below applies.
        int pos = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        // With no current track, next starts at the first track and previous at the last.
        pos = pos < 0 ? (step > 0 ? 0 : size - 1) : pos + step;
        if (pos < 0 || pos >= size) {
            if (repeatMode == RepeatMode.OFF) return -1;
            // Wrap-around for ONE_TRACK on a manual step and for ALL_TRACKS. With 3 tracks, pos -1
            // becomes 2 and pos 3 becomes 0.
            pos = (pos + size) % size;
        }
        // Example: order [2,0,1], current track 1, so pos is 2. next gives pos 3, which wraps to 0
        // under ALL_TRACKS, so track 2 becomes current.
        currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
        return currentIndex;
    }

    /** Makes a playlist of the screen's resource arrays, or an empty one to expand. */
    public static class PlaylistBuilder {
        public enum Format { RESOURCES }

        public String path;
        public Format format;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that owns the playlist; kept as the playlist's tag. */
        public String ownerClassName;
        private final Context context;
        private String[] files, titles, descriptions, types;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            // A null path leaves the id, name and folder null.
            Playlist playlist = new Playlist(path);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.tag = ownerClassName;
            // Other formats give an empty playlist, which PlaylistExpander is meant to fill.
            if (format == Format.RESOURCES) {
                playlist.items.addAll(toItems(files, titles, descriptions, types));
            }
            // Shuffling comes after the items are added, so the order covers every track. No track
            // is current yet, so none is put first.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * The playlist as a JSON file with the time it was made. Reading throws FileNotFoundException
     * for a missing file and IOException for one it can't read; a cancel stops it early.
     */
    public static class PlaylistFile {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a cancel set on another thread is seen by the read loop.
         */
        public volatile State state = State.IDLE;
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void read(Context context, String filename) throws IOException {
            state = State.READING;
            // The whole file is read into memory before any parsing.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel stops reading between chunks. The finally block still closes the
                    // stream, and playlist and timestamp keep their old values.
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                // The keys source, shuffleMode, repeatMode, items, currentIndex and timestamp must
                // be present, and each item needs a type. If one is missing or names an unknown
                // enum constant, the file counts as FAILED.
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist(string(o, "id"));
                p.name = string(o, "name");
                p.audioFolder = string(o, "audioFolder");
                p.description = string(o, "description");
                p.author = string(o, "author");
                p.category = string(o, "category");
                p.coverImage = string(o, "coverImage");
                p.tag = string(o, "tag");
                p.source = PlaylistSource.valueOf(o.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                JSONArray items = o.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject t = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(t, "url"), string(t, "title"),
                            string(t, "description"), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = string(t, "artist");
                    item.album = string(t, "album");
                    item.year = string(t, "year");
                    p.items.add(item);
                }
                JSONArray order = o.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) p.shuffleOrder.add(order.getInt(i));
                }
                // The stored index is checked against the tracks just read, so an index past the
                // end becomes -1.
                p.setCurrentIndex(o.getInt("currentIndex"));
                timestamp = o.getLong("timestamp");
                // playlist is set only after the whole file has parsed, so a failure leaves the
                // previous playlist in place.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that arrives during parsing keeps CANCELLED, even though playlist has
            // already been replaced.
            if (!isCancelled()) state = State.DONE;
        }

        private static String string(JSONObject o, String key) {
            // A missing key and a JSON null both read as null. That matches write, where
            // org.json's put with a null value leaves the key out.
            return o.isNull(key) ? null : o.optString(key);
        }

        /**
         * Writes the JSON as UTF-8 bytes and does not close out; the caller owns the stream.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("audioFolder", p.audioFolder);
                o.put("description", p.description);
                o.put("author", p.author);
                o.put("category", p.category);
                o.put("coverImage", p.coverImage);
                // Only a String tag is saved, such as the owner class name that PlaylistBuilder
                // stores. Any other tag is lost on the round trip.
                if (p.tag instanceof String) o.put("tag", p.tag);
                o.put("source", p.source.name());
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                o.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject()
                            .put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", items);
                // Without a saved order, a shuffled playlist read back gets a new order on its
                // first advance.
                if (p.shuffleOrder != null) o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the playlist of the screen's tracks with each remote .m3u entry replaced by the
     * tracks it lists. A list that can't be fetched is left out; the other tracks stay.
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public String description;
        public String author;
        public String category;
        public String coverImage;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Holds the connection of the list being fetched, so that cancel on another thread can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.addAll(toItems(files, titles, descriptions, types));
            return this;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
            // Disconnecting interrupts a blocked read in fetch. The IOException that follows is
            // caught in build, which then sees the cancel and returns null.
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        /** Null when cancelled or when no track is left. */
        public Playlist build() {
            if (isCancelled()) return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist(id);
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.coverImage = coverImage;
            // Tracks keep their order. Each list entry is replaced in place by the tracks it
            // names.
            for (AudioItem track : tracks) {
                if (isCancelled()) return null;
                if (track.type != AudioItem.Type.PLAYLIST) {
                    playlist.items.add(track);
                    continue;
                }
                try {
                    playlist.items.addAll(fetch(track));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isCancelled()) return null;
            // A playlist with no tracks counts as failed, and build returns null for it just as
            // for a cancel.
            state = playlist.items.isEmpty() ? State.FAILED : State.DONE;
            return state == State.DONE ? playlist : null;
        }

        /**
         * One address a line, relative ones resolved against the list's own; # lines are skipped
         * but #EXTINF:seconds,title names the next entry, and a length of -1 marks a live stream.
         */
        private List<AudioItem> fetch(AudioItem list) throws IOException {
            URL base = new URL(list.url);
            // Each list gets its own connection; 15-second connect and read timeouts bound how
            // long one list can block.
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Any status other than 200, including other 2xx codes, rejects the whole list.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + list.url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                List<AudioItem> result = new ArrayList<>();
                String title = null;
                boolean stream = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // Example: "#EXTINF:-1,Radio One" gives the title "Radio One" and marks the
                    // next entry as a stream. "#EXTINF:215,Song" gives "Song" and a plain file.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        // substring(8) skips the eight characters of "#EXTINF:" so that only the
                        // length field is tested.
                        stream = line.substring(8).trim().startsWith("-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the list's address. For example, "b.mp3"
                        // in a list ending in "lists/a.m3u" becomes the same path ending in
                        // "lists/b.mp3". Without a title, the last path segment, "b.mp3", becomes
                        // the title.
                        String url = new URL(base, line).toString();
                        if (title == null || title.length() == 0) {
                            title = url.substring(url.lastIndexOf('/') + 1);
                        }
                        result.add(new AudioItem(url, title, list.description,
                                stream ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                        // The title and the stream flag are reset, so one #EXTINF line applies
                        // only to the entry right after it.
                        title = null;
                        stream = false;
                    }
                }
                return result;
            } finally {
                // The field is cleared before disconnecting, so a later cancel does not reach a
                // connection that has already finished.
                connection = null;
                c.disconnect();
            }
        }
    }
}
