/*
 * Downloader callback for one item: a successful download passes the metadata to showTrackInfo,
 * and the two page errors keep the returned html in lastBadHtml, while any other error code is
 * ignored.
 */
package com.mivorio.dev614087.app989995;

final class TrackInfoDownloadListener implements Downloader.Listener {
    TrackInfoDownloadListener(Audio547615 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == Downloader.ERROR_NO_PAGE) || (errorCode == Downloader.ERROR_NOT_STATUS_PAGE))
            this.activity.lastBadHtml = html;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    final AudioItem item;
    final Audio547615 activity;
}
