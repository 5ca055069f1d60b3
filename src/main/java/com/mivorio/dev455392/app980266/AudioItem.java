package com.mivorio.dev455392.app980266;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist
 */
public class AudioItem implements Parcelable {
    /**
     * How a track is reached; the lower-case names are the ones used in the track type arrays
     */
    public enum StreamType {
        ASSET, FILE, REMOTE, LIVE, PLAYLIST;

        /**
         * Gets whether the track is an endless live stream
         * @return true for a live stream
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Maps a track type name to its stream type; an unknown name is taken from the uri
         * @param name type name, for example "asset"
         * @param uri track uri
         * @return stream type
         */
        static StreamType fromName(String name, String uri) {
            // Matching ignores case, so "asset" and "ASSET" both give ASSET; a null name matches
            // nothing and falls through to the uri.
            for (StreamType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // By uri, only http and https count as remote; LIVE and PLAYLIST come only from a
            // name.
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return REMOTE;
            }
            // A uri starting with "/" is a file, such as "/sdcard/a.mp3"; anything else, including
            // null, is an asset path.
            return (uri != null && uri.startsWith("/")) ? FILE : ASSET;
        }
    }

    /**
     * Every caller of empty() gets this one instance, and its fields are public, so a change to it
     * shows everywhere.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album = "";
    public String artist = "";
    public String year = "";
    public StreamType streamType;

    public AudioItem(String title, String description, String uri, StreamType streamType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.streamType = streamType;
    }

    /**
     * Gets the shared empty item
     * @return empty item
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Gets whether two items, either of which may be null, are the same track
     * @param first first item
     * @param second second item
     * @return true if both are null or the same track
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    public boolean isRemote() {
        // LIVE and PLAYLIST count as remote as well.
        return streamType == StreamType.REMOTE || streamType == StreamType.LIVE || streamType == StreamType.PLAYLIST;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /**
     * Online tracks show their uri, for example when shared
     * @return true for remote tracks
     */
    public boolean showsUri() {
        return isRemote();
    }

    /**
     * Gets whether the other item is the same track
     * @param other other item, may be null
     * @return true for the same uri and title
     */
    public boolean isSameAs(AudioItem other) {
        // Compares uri and title only, ignoring description, album, artist, year and stream type.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel. streamType is written by name, so it must
        // not be null here.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // The constructor reads title, description and uri in the written order; the stream
            // type is set after the three extra strings.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            // valueOf accepts only a name that writeToParcel wrote from this enum.
            item.streamType = StreamType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
