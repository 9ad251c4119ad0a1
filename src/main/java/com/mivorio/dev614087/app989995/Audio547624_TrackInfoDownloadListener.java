package com.mivorio.dev614087.app989995;

final class Audio547624_TrackInfoDownloadListener implements Downloader.Listener
{
    final Audio547624 this$0;
    final AudioItem val$item;

    Audio547624_TrackInfoDownloadListener(Audio547624 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only these two codes keep the stream's address. Other codes leave lastBadHtml unchanged.
        if (responseCode == Downloader.ERROR_NO_PAGE || responseCode == Downloader.ERROR_NOT_STATUS_PAGE)
        {
            this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onDownloaded(TrackMetadata downloadResult)
    {
        // The result is passed on together with the item this listener was created for.
        this$0.showTrackInfo(val$item, downloadResult);
    }
}
