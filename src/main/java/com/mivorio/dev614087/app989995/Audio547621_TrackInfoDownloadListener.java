/*
 * Handles one item's status page download for Audio547621. A result goes to showTrackInfo with the
 * item; only the two no-page errors store the first argument in lastBadHtml, and other errors
 * change nothing.
 */
package com.mivorio.dev614087.app989995;

/**
 * Download callback tied to one AudioItem.
 */
final class Audio547621_TrackInfoDownloadListener
  implements Downloader.Listener
{
  final Audio547621 audio;
  final AudioItem item;
  
  Audio547621_TrackInfoDownloadListener(Audio547621 outer, AudioItem audioItem)
  {
    audio = outer;
    item = audioItem;
  }
  
  @Override
  public final void onDownloaded(TrackMetadata metadata)
  {
    audio.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    if (errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS_PAGE)
    {
      audio.lastBadHtml = html;
    }
  }
}
