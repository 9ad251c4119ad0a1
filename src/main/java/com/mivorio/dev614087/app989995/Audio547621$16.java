package com.mivorio.dev614087.app989995;

/**
 * Download callback tied to one AudioItem.
 */
final class Audio547621$16
  implements Downloader.Listener
{
  final Audio547621 audio;
  final AudioItem item;
  
  Audio547621$16(Audio547621 outer, AudioItem audioItem)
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
    // Only error codes -3 and -1 store the html in lastBadHtml. Other codes leave it unchanged.
    if (errorCode == -3 || errorCode == -1)
    {
      audio.lastBadHtml = html;
    }
  }
}
