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
    // Same field updates as the null-info path of the track info callback, except that access$5500
    // runs before the fields change.
    this$0.removeDialog(3);
    Audio547632.access$5300(this$0);
    Audio547632.access$5500(this$0);
    this$0.trackUrl = val$a.url;
    this$0.trackTitle = "";
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$a.description;
    Audio547632.access$5100(this$0);
    this$0.trackInfoChanged = true;
    this$0.showDialog(2);
  }
}
