/*
 * Opens the track info dialog from the item alone: it removes the getting-track-info dialog,
 * clears loading state, resets the view, takes title and description from the item, blanks the
 * other four fields, binds them and shows the dialog.
 */
package com.mivorio.dev614087.app989995;

final class Audio547650_ShowTrackInfoRunnable implements Runnable {
	Audio547650_ShowTrackInfoRunnable(Audio547650 audio, AudioItem item) { this.audio = audio; this.item = item; }
	final com.mivorio.dev614087.app989995.Audio547650 audio;
	final com.mivorio.dev614087.app989995.AudioItem item;
	
	@Override
	public final void run() {
		audio.removeDialog(Audio547650.DIALOG_GET_TRACK_INFO);
		audio.clearLoadingState();
		audio.resetTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio547650.DIALOG_TRACK_INFO);
	} // run

}
