/*
 * Runs in the background on one asset descriptor and reads its title, artist, album and year with
 * MediaMetadataRetriever. It hands the TrackInfo, or null when the file can't be read, to
 * whichever callback it was built with. The finally block releases both the retriever and the
 * descriptor, so the task takes ownership of the descriptor passed to execute.
 */
package com.mivorio.dev614087.app989995;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track (title, artist, album, year) from its AssetFileDescriptor. */
final class AlbumArtTask extends LoaderTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback trackInfoCallback;

    /**
     * Only one of the two callbacks is ever set: this constructor passes its callback to
     * LoaderTask and leaves trackInfoCallback null.
     */
    AlbumArtTask(LoaderTask.Callback callback) {
        super(callback);
        this.trackInfoCallback = null;
    }

    AlbumArtTask(TrackInfoCallback trackInfoCallback) {
        super(null);
        this.trackInfoCallback = trackInfoCallback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the read to the asset's own bytes, because an
            // AssetFileDescriptor can point into a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR), "");
        } catch (RuntimeException e) {
            // not a file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // released all the same
            }
            try {
                file.close();
            } catch (IOException e) {
                // nothing left to read from it
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string and a present one is trimmed (for example " 1999 "
        // gives "1999"), so callers never see null.
        return (value != null) ? value.trim() : "";
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        super.onPostExecute(result);
        // Runs after LoaderTask's own handling. A null result still reaches the callback, which
        // then empties the tag fields.
        if (trackInfoCallback != null)
            trackInfoCallback.onTrackInfo(result);
    }
}
