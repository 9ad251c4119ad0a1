/*
 * Runnable for a failed track info lookup on an Audio547678 screen: it drops the progress dialog
 * and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547678_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio547678 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(Audio547678.DIALOG_PROGRESS);
        // Only removes the progress dialog and shows the message. The track info fields and showingTrackInfo
        // are not changed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio547678_TrackInfoErrorRunnable(Audio547678 audio)
    {
        owner = audio;
    }
}
