/*
 * Reports a failed lookup on Audio547621 with a long toast; the trackInfo fields and the lookup
 * state are not touched.
 */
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
    // The getting-track-info dialog is dismissed before the failure toast.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
