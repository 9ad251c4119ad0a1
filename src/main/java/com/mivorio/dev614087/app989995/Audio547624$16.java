package com.mivorio.dev614087.app989995;

final class Audio547624$16 implements Downloader.Listener
{
    final Audio547624 this$0;
    final AudioItem val$item;

    Audio547624$16(Audio547624 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only these two codes keep the stream's address. Other codes leave lastBadHtml unchanged.
        if (responseCode == -3 || responseCode == -1)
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
