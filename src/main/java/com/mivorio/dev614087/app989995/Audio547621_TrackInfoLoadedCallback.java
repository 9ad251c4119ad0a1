/*
 * Ends a track info lookup for one AudioItem on the Audio547621 screen. When the result arrives,
 * the pending lookup is cleared and the screen's track info fields are filled: title and
 * description always come from the item, and artist, album and year come from the result. The info
 * dialog then opens.
 */
package com.mivorio.dev614087.app989995;

/**
 * Shows track info for one AudioItem: the progress dialog is removed and the info dialog shown.
 */
final class Audio547621_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio547621 audio;
  final AudioItem item;
  
  Audio547621_TrackInfoLoadedCallback(Audio547621 outer, AudioItem audioItem)
  {
    audio = outer;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(Audio547621.DIALOG_GET_TRACK_INFO);
    audio.clearLoadingState();
    audio.trackInfoTitle = item.title;
    if (info != null)
    {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      // With no info, artist, album and year are blanked so a previous track's values are not
      // shown.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The shoutcast field is blanked whatever the result, so a value left from an earlier lookup
    // never appears with this item.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.bindTrackInfo();
    audio.showingTrackInfo = true;
    audio.resetTrackInfoView();
    audio.showDialog(Audio547621.DIALOG_TRACK_INFO);
  }
}
