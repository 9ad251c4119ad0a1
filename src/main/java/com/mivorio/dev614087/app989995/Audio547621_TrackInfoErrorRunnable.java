package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547621_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio547621 audio;
  
  Audio547621_TrackInfoErrorRunnable(Audio547621 outer)
  {
    audio = outer;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(Audio547621.DIALOG_GET_TRACK_INFO);
    // Dialog 3 is dismissed before the failure toast. A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
