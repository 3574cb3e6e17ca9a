package com.mivorio.dev540689.app539132;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset file, a remote file or a live stream. Items travel in
 * Intents and saved instance state, so they are Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the strings of a screen's RadioN_track_types array.
     */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** A file on a web server, downloadable to the cache. */
        REMOTE("remote"),
        /** A live stream on a web server (Shoutcast style), never downloaded. */
        STREAM("stream");

        private final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        /** The string used for this type in the track-types arrays and the playlist file. */
        public String typeName() {
            return typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track-types entry. A blank or unknown entry is taken from the file itself: a web
         * URL is a remote file, anything else an asset.
         */
        public static Type fromString(String typeName, String file) {
            if (typeName != null) {
                String name = typeName.trim();
                for (Type type : values()) {
                    if (type.typeName.equalsIgnoreCase(name))
                        return type;
                }
            }
            return isWebUri(file) ? REMOTE : ASSET;
        }
    }

    /** Orders items a parser hands back. */
    public enum SortOrder {
        /** As the source lists them. */
        AS_LISTED,
        /** By title, case-insensitively. */
        BY_TITLE
    }

    public String title;
    public String description;
    /** The asset path (relative to the playlist folder) or the web URL of the track. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.fromString(null, uri);
    }

    /** Stands for "no track": an asset item with empty uri and title, which matches no real track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file (not a live stream) with a web URL can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE && isWebUri(uri);
    }

    /** A remote file or live stream: its uri is a web address worth showing and sharing. */
    public boolean isRemote() {
        return type != Type.ASSET && isWebUri(uri);
    }

    /** Same track: the same type and the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Like isSameAs, but either side may be null; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean isWebUri(String uri) {
        if (uri == null)
            return false;
        String lower = uri.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
