/*
 * Runnable for a failed track info lookup: it shows a long toast on the screen and changes none of
 * the track info fields or the loading state.
 */
package com.mivorio.dev614087.app989995;

import android.widget.Toast;

final class Audio547650_TrackInfoErrorRunnable implements Runnable {
	Audio547650_TrackInfoErrorRunnable(Audio547650 audio) { this.audio = audio; }
	final Audio547650 audio;
	
	@Override
	public final void run() {
		// The getting-track-info dialog is removed before the toast is shown.
		audio.removeDialog(Audio547650.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run			
	
}
