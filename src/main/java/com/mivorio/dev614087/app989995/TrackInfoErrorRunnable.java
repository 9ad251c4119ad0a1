package com.mivorio.dev614087.app989995;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and reports that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audio547615 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(Audio547615.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio547615 activity;
    }
