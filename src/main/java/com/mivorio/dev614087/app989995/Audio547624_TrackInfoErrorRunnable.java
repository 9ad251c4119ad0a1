/*
 * Ends a failed track info lookup on Audio547624 by removing its progress dialog and showing a
 * long message; the screen's track fields stay as they were.
 */
package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547624_TrackInfoErrorRunnable implements Runnable
{
    final Audio547624 audio;

    Audio547624_TrackInfoErrorRunnable(Audio547624 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio547624.PROGRESS_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
