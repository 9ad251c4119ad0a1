/*
 * Runnable for a failed track info lookup: it removes the getting-track-info dialog, then shows a
 * long toast, and leaves the track info fields untouched.
 */
package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547745_TrackInfoErrorRunnable implements Runnable {
    final Audio547745 audio;
    Audio547745_TrackInfoErrorRunnable(Audio547745 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio547745.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
