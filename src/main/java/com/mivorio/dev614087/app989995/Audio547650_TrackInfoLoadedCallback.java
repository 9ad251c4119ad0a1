/*
 * Callback run when a track info lookup returns: it removes the getting-track-info dialog, clears
 * loading state, fills the screen's track info fields, binds them and shows the track info dialog.
 * Title and description always come from the item captured at construction; only artist, album and
 * year can come from the result.
 */
package com.mivorio.dev614087.app989995;

final class Audio547650_TrackInfoLoadedCallback implements TrackInfoCallback {
	Audio547650_TrackInfoLoadedCallback(Audio547650 audio, AudioItem item) { this.audio = audio; this.item = item; }
	final com.mivorio.dev614087.app989995.Audio547650 audio;
	final com.mivorio.dev614087.app989995.AudioItem item;
	
	@Override
	public final void onTrackInfo(final com.mivorio.dev614087.app989995.TrackInfo result) {
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown. The Shoutcast field is always cleared.
		audio.removeDialog(Audio547650.DIALOG_GET_TRACK_INFO);
		audio.clearLoadingState();
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} // if
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfo();
		// showingTrackInfo is set before the track info dialog is shown.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoView();
		// Shown last, after binding and the view reset, so the dialog opens with this track's
		// values.
		audio.showDialog(Audio547650.DIALOG_TRACK_INFO);
	}		
	
}
