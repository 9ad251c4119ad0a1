package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547612$19 implements Runnable {
    private final Audio547612 activity;

    Audio547612$19(Audio547612 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast.
        this.activity.removeDialog(3);

        Toast.makeText(
            this.activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
