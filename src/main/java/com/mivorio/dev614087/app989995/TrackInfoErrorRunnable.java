package com.mivorio.dev614087.app989995;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audio547615 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // A duration of 1 equals Toast.LENGTH_LONG.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio547615 outer;
    }
