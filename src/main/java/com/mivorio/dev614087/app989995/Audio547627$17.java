package com.mivorio.dev614087.app989995;

/**
 * Fills the track info fields from the lookup, then replaces dialog 3 with dialog 2.
 */
final class Audio547627$17  implements TrackInfoCallback {
   Audio547627$17(Audio547627 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.clearLoadingState();
      this.audio.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year blank.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.bindTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.resetTrackInfoView();
      this.audio.showDialog(2);
   }

   final Audio547627 audio;
   final AudioItem item;
}
