package com.mivorio.dev614087.app989995;

/**
 * Passes download results for one AudioItem back to its activity.
 */
final class TrackInfoDownloadListener implements Downloader.Listener {
    TrackInfoDownloadListener(Audio547615 activity, AudioItem audioitem)
    {
        this.outer = activity;
        this.item = audioitem;
        return;
    }

    @Override
    public final void onError(String tr, int errorCode) {
        // Only the error codes -3 and -1 keep the received text
        if ((errorCode == -3) || (errorCode == -1))
            this.outer.lastBadHtml = tr;
    }

    @Override
    public final void onDownloaded(TrackMetadata trackmetadata) {
        // Passes the item captured at construction along with the metadata.
        this.outer.showTrackInfo(this.item, trackmetadata);
    }

    final AudioItem item;
    final Audio547615 outer;
}
