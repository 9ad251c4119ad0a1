package com.mivorio.dev614087.app989995;

final class Audio547678$16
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
            if(i == -3 || i == -1)
                owner.lastBadHtml = s;
        }

        Audio547678$16(Audio547678 audio547678, AudioItem audioitem)
        {
            owner = audio547678;
            item = audioitem;
        }
}
