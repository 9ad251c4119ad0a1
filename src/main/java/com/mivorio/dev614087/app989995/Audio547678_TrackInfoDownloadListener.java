package com.mivorio.dev614087.app989995;

final class Audio547678_TrackInfoDownloadListener
    implements Downloader.Listener
    {

        final Audio547678 owner;
        final AudioItem item;

        @Override
        public final void onDownloaded(TrackMetadata downloadresult)
        {
            // Forwards the result to the owner together with the item captured at construction.
            owner.showTrackInfo(item, downloadresult);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
            if(i == Downloader.ERROR_NO_PAGE || i == Downloader.ERROR_NOT_STATUS_PAGE)
                owner.lastBadHtml = s;
        }

        Audio547678_TrackInfoDownloadListener(Audio547678 audio, AudioItem item)
        {
            owner = audio;
            this.item = item;
        }
}
