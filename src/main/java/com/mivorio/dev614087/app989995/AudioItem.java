/*
 * Describes one playlist track as a Parcelable: its location string, a TrackType and display
 * texts. The type is derived from the location when a screen's array names none it knows, and
 * isRemote and isCacheable decide from the location whether the track is remote and can be kept
 * offline. Items are compared by location and type only, never by their texts.
 */
package com.mivorio.dev614087.app989995;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: where it is, what kind it is and the texts shown for it. */
public class AudioItem implements Parcelable {
    /** What kind of track an item is; a screen's track types array names these. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A remote file, played from its URL or from the cache. */
        URL,
        /** A remote live stream: never cached, never set as a sound. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type a track types array names (a constant's name in any case, "-" or " " for
         * "_"); an empty or unknown name gives the type the uri implies.
         */
        public static TrackType fromString(final String name, final String uri) {
            // Example: " live-stream " becomes "LIVE_STREAM"; "podcast" matches nothing and falls
            // through to the uri test. A known name always wins over the uri.
            if (name != null && name.trim().length() > 0) {
                final String key = name.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
                for (TrackType type : values()) {
                    if (type.name().equals(key)) {
                        return type;
                    }
                }
            }
            if (isRemoteUri(uri)) {
                return URL;
            }
            return (uri != null && uri.startsWith("/")) ? FILE : ASSET;
        }
    }

    /** The track's location: an asset path, a file path or a URL, as its type says. */
    public String uri;
    public TrackType type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem() {
        type = TrackType.ASSET;
    }

    public AudioItem(final String uri, final TrackType type, final String title, final String description) {
        this.uri = uri;
        // A null type is worked out from the uri alone.
        this.type = type != null ? type : TrackType.fromString(null, uri);
        this.title = title;
        this.description = description;
    }

    /** An item with no track, for "nothing is current". */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Whether two items, either of which may be null, are the same track. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: same location and type. */
    public boolean isSameAs(final AudioItem other) {
        // Title and other texts are ignored; the same uri as FILE and as ASSET counts as two
        // tracks.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether the track has a web address (played from it, shown and shared with it). */
    public boolean isRemote() {
        return isRemoteUri(uri);
    }

    /** Whether a copy of the track can be kept for offline play: a remote file, not a live stream. */
    public boolean isCacheable() {
        // A remote item with a null type counts as cacheable.
        return isRemote() && (type == null || !type.isLiveStream());
    }

    private static boolean isRemoteUri(final String uri) {
        if (uri == null) {
            return false;
        }
        final String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    protected AudioItem(final Parcel in) {
        uri = in.readString();
        final int typeIndex = in.readInt();
        // The type travels as its ordinal, -1 for null, so writer and reader need the same
        // constant order.
        type = typeIndex >= 0 ? TrackType.values()[typeIndex] : null;
        // Fields are read in exactly the order writeToParcel writes them.
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
