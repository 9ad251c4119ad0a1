package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547632$19 implements Runnable
{
  final Audio547632 this$0;

  Audio547632$19(Audio547632 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Toast duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
