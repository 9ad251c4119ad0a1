package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547745$19 implements Runnable {
    final Audio547745 audio;
    Audio547745$19(Audio547745 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast shown instead of track info.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
