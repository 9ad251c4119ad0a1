package com.mivorio.dev614087.app989995;

final class Audio547650$17 implements TrackInfoCallback {
	Audio547650$17(com.mivorio.dev614087.app989995.Audio547650 x0, com.mivorio.dev614087.app989995.AudioItem x1) { this.audio = x0; this.item = x1; }
	final com.mivorio.dev614087.app989995.Audio547650 audio;
	final com.mivorio.dev614087.app989995.AudioItem item;
	
	@Override
	public final void onTrackInfo(final com.mivorio.dev614087.app989995.TrackInfo result) {
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown. The Shoutcast field is always cleared.
		audio.removeDialog(3);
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
		// showingTrackInfo is set before showDialog(2) is called.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoView();
		audio.showDialog(2);
	}		
	
}
