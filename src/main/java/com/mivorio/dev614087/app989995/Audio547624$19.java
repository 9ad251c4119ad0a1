package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547624$19 implements Runnable
{
    final Audio547624 this$0;

    Audio547624$19(Audio547624 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
