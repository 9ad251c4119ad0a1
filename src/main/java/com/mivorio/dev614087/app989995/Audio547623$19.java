package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547623$19 implements Runnable {
	final Audio547623 audio;
	
	Audio547623$19(Audio547623 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// the track info could not be retrieved:
		// close the dialog and show a message
		audio.removeDialog(3);
		
		// Only the dialog is removed. The track fields and trackSelected stay unchanged.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
