package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547650$19 implements Runnable {
	Audio547650$19(com.mivorio.dev614087.app989995.Audio547650 x0) { this.audio = x0; }
	final com.mivorio.dev614087.app989995.Audio547650 audio;
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run			
	
}
