/*
 * Reports a failed track info lookup on Audio547614 by closing the DIALOG_GET_TRACK_INFO dialog
 * and showing a long toast; the trackInfo fields are left as they were.
 */
package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547614_TrackInfoErrorRunnable implements Runnable {
    private final Audio547614 activity;

    Audio547614_TrackInfoErrorRunnable(Audio547614 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio547614.DIALOG_GET_TRACK_INFO);

        Toast.makeText(
            this.activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
