/*
 * Holds one reading of a stream's status page, plus a single shared empty instance that callers
 * test by identity to mean no reading at all.
 */
package com.mivorio.dev614087.app989995;

/** A live stream's state as its server's status page tells it. */
final class TrackMetadata {
    /**
     * Every count is zero and the title is empty, so the sentinel also reads as off air with no
     * song.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is on air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Kept behind a getter; the sentinel stores an empty string here.
     */
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance that stands for "no metadata": callers compare by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song on air; empty, never null, when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
