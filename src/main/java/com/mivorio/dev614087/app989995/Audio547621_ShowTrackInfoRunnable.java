/*
 * Ends a track info lookup on Audio547621 without data. The progress dialog is removed and the
 * lookup state cleared before the fields are set and DIALOG_TRACK_INFO opens. showingTrackInfo is
 * set only after bindTrackInfo has run.
 */
package com.mivorio.dev614087.app989995;

/**
 * Fallback with no metadata. Only the title and description come from the item, and every other
 * field is blanked.
 */
final class Audio547621_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio547621 audio;
  final AudioItem item;
  
  Audio547621_ShowTrackInfoRunnable(Audio547621 outer, AudioItem audioItem)
  {
    audio = outer;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(Audio547621.DIALOG_GET_TRACK_INFO);
    audio.clearLoadingState();
    audio.resetTrackInfoView();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.bindTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(Audio547621.DIALOG_TRACK_INFO);
  }
}
