package com.mivorio.dev614087.app989995;

final class Audio547627$16  implements Downloader.Listener {
   Audio547627$16(Audio547627 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onDownloaded(TrackMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // The html is kept only for failure codes -3 and -1; other failures are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = html;
      }

   }

   final Audio547627 audio;
   final AudioItem item;
}
