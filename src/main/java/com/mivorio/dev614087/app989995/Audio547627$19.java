package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547627$19 implements Runnable {
   Audio547627$19(Audio547627 audio) {
      super();
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is replaced by a toast; a duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio547627 audio;
}
