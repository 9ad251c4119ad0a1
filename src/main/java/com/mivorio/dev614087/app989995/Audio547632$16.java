package com.mivorio.dev614087.app989995;

final class Audio547632$16 implements Downloader.Listener
{
  final Audio547632 this$0;
  final AudioItem val$a;

  Audio547632$16(Audio547632 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onDownloaded(TrackMetadata result)
  {
    // Forwards the result together with the item captured when the download started.
    this$0.showTrackInfo(val$a, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update the message. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this$0.statusMessage = message;
  }
}
