package com.mivorio.dev614087.app989995;

final class Audio547632$17 implements TrackInfoCallback
{
  final Audio547632 this$0;
  final AudioItem val$a;

  Audio547632$17(Audio547632 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the track fields are refilled and dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.clearLoadingState();
    this$0.trackUrl = val$a.uri;
    // Null info blanks title, artist and album. URL and description always come from the item.
    if (info != null)
    {
      this$0.trackTitle = info.title;
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
    }
    else
    {
      this$0.trackTitle = "";
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$a.description;
    this$0.bindTrackInfo();
    // Set before resetTrackInfoView runs.
    this$0.trackInfoChanged = true;
    this$0.resetTrackInfoView();
    this$0.showDialog(2);
  }
}
