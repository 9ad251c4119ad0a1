/*
 * Downloader listener for one Audio547745 screen and item: results go with the item to
 * showTrackInfo, and only two page errors leave a trace.
 */
package com.mivorio.dev614087.app989995;

final class Audio547745_TrackInfoDownloadListener implements Downloader.Listener {
    final Audio547745 audio;
    final AudioItem item;

    Audio547745_TrackInfoDownloadListener(Audio547745 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int code) {
        // The string passed with the error is stored as it is; other codes are dropped.
        if(code == Downloader.ERROR_NO_PAGE || code == Downloader.ERROR_NOT_STATUS_PAGE) {
            audio.lastBadHtml = badHtml;
        }
    }
}
