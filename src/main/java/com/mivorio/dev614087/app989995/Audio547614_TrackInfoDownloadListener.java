/*
 * Passes the result of one item's status page download to Audio547614: a page goes to
 * showTrackInfo, and the two no-page errors store the first argument in the activity's lastHtml.
 */
package com.mivorio.dev614087.app989995;

final class Audio547614_TrackInfoDownloadListener implements Downloader.Listener {
    private final Audio547614 activity;
    private final AudioItem item;

    Audio547614_TrackInfoDownloadListener(Audio547614 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int httpStatusCode) {
        if (httpStatusCode == Downloader.ERROR_NO_PAGE || httpStatusCode == Downloader.ERROR_NOT_STATUS_PAGE)
            this.activity.lastHtml = html;
    }
}
