package com.mivorio.dev137436.app236640;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its tags, where its audio is (uri) and what kind of source that is.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types that the screens' *_track_types arrays name, written there in lower case
     * ("asset", "file", "remote", "live_stream", "playlist").
     */
    public enum Type {
        /** A file inside the app's assets, under the playlist's audio folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** An audio file on the web, which can be downloaded into the cache. */
        REMOTE,
        /** A live stream. */
        LIVE_STREAM,
        /** A playlist link (.pls or .m3u) that the playlist manager expands into live streams. */
        PLAYLIST;

        /**
         * A playlist link counts as a live stream because it is expanded into live streams.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM || this == PLAYLIST;
        }

        static Type fromName(String name) {
            // Locale.US keeps upper-casing the same on every device; " live_stream " becomes
            // LIVE_STREAM. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The "no item" sentinel: it has an empty uri, so it is the same as no track of a playlist.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * Two missing items are the same; a missing item is never the same as a present one.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // a == b also covers both being null.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are not compared.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * A web url, which others can open.
     */
    public boolean isShareableUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so they are read in the written order:
            // uri, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
