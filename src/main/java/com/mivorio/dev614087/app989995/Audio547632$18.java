package com.mivorio.dev614087.app989995;

final class Audio547632$18 implements Runnable
{
  final Audio547632 this$0;
  final AudioItem val$a;

  Audio547632$18(Audio547632 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Same field updates as the null-info path of the track info callback, except that resetTrackInfoView
    // runs before the fields change.
    this$0.removeDialog(3);
    this$0.clearLoadingState();
    this$0.resetTrackInfoView();
    this$0.trackUrl = val$a.uri;
    this$0.trackTitle = "";
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$a.description;
    this$0.bindTrackInfo();
    this$0.trackInfoChanged = true;
    this$0.showDialog(2);
  }
}
