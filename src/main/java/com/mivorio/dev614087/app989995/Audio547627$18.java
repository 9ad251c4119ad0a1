package com.mivorio.dev614087.app989995;

/**
 * Shows the same dialog as the track info callback, but with only the item's title and
 * description; the other fields are blank.
 */
final class Audio547627$18 implements Runnable {
   Audio547627$18(Audio547627 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearLoadingState();
      this.audio.resetTrackInfoView();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.bindTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }

   final Audio547627 audio;
   final AudioItem item;
}
