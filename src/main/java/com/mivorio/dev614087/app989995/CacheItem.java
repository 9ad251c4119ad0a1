/*
 * Holds one track's entry in the offline cache, with its key, download path, state and flags.
 * Screens read and change it through CacheController.
 */
package com.mivorio.dev614087.app989995;

/** One track of the offline cache: its key, where its file lies, its state and its flags. */
public class CacheItem {

    /** What a cached track is doing; broadcast by name. */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** The track's key (its URI), as the cache service names it. */
    public String fileName;
    /** The local file the track is (or is being) downloaded to; "" when none. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Whether the track is kept for offline play. */
    public boolean cached;
    /** The playback progress, in percent. */
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Copies every field; all of them are strings, enums or primitives, so changing the copy does
     * not change the source.
     */
    CacheItem(CacheItem other) {
        this(other.fileName);
        path = other.path;
        state = other.state;
        cached = other.cached;
        progress = other.progress;
    }

    /** An item of no track, returned for keys not in the cache. */
    public static CacheItem empty() {
        // A fresh item each call, so callers may change it without affecting others.
        return new CacheItem("");
    }
}
