/*
 * Receives the outcome of a live stream's status download for one item on Audio547624. A failed
 * download may record the stream's address in lastBadHtml, and a finished one passes the metadata
 * on to showTrackInfo.
 */
package com.mivorio.dev614087.app989995;

final class Audio547624_TrackInfoDownloadListener implements Downloader.Listener
{
    final Audio547624 audio;
    final AudioItem item;

    Audio547624_TrackInfoDownloadListener(Audio547624 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these two codes keep the stream's address. Other codes leave lastBadHtml unchanged.
        if (errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS_PAGE)
        {
            audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata)
    {
        // The result is passed on together with the item this listener was created for.
        audio.showTrackInfo(item, metadata);
    }
}
