/*
 * Downloader listener that ties one download to an Audio547678 screen and to the item it was made
 * for. A successful download goes to the screen's showTrackInfo; an error changes nothing except,
 * for two page errors, the screen's lastBadHtml.
 */
package com.mivorio.dev614087.app989995;

final class Audio547678_TrackInfoDownloadListener
    implements Downloader.Listener
    {

        final Audio547678 owner;
        /**
         * Captured at construction and passed unchanged with every result.
         */
        final AudioItem item;

        @Override
        public final void onDownloaded(TrackMetadata metadata)
        {
            // Forwards the result to the owner together with the item captured at construction.
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int errorCode)
        {
            // Only ERROR_NO_PAGE and ERROR_NOT_STATUS_PAGE keep the address in lastBadHtml.
            if(errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS_PAGE)
                owner.lastBadHtml = url;
        }

        Audio547678_TrackInfoDownloadListener(Audio547678 audio, AudioItem item)
        {
            owner = audio;
            this.item = item;
        }
}
