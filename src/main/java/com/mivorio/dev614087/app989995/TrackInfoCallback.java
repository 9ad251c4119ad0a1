/*
 * Receives a finished lookup, where null rather than an empty TrackInfo marks a failure.
 */
package com.mivorio.dev614087.app989995;

/** Told the result of a tag or page lookup: null when nothing could be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
