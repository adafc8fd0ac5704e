package com.melrotor.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The url is an http address for FILE, STREAM and PLAYLIST tracks and a
 * file name inside the playlist's asset folder for ASSET tracks.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, ASSET, STREAM, PLAYLIST;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a file on a server can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == Type.FILE && isHttp(url);
    }

    /** An asset's name means nothing to anyone else; a server address can be shared. */
    public boolean hasShareableUrl() {
        return type != Type.ASSET && isHttp(url);
    }

    private static boolean isHttp(String url) {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /** Trimmed, without a trailing slash; never null. Callers compare the result ignoring case. */
    public static String normalizeUrl(String url) {
        if (url == null) return "";
        String s = url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** The same track when both point at the same address, whatever their titles say. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) return false;
        return a == b || (a.type == b.type && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return type == other.type
                && Objects.equals(url, other.url)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, url, title, description, artist, album, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
