package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547678$19
    implements Runnable
{

    final Audio547678 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Only removes dialog 3 and shows the message. The track info fields and showingTrackInfo
        // are not changed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio547678$19(Audio547678 audio547678)
    {
        owner = audio547678;
    }
}
