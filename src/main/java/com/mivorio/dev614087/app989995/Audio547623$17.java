package com.mivorio.dev614087.app989995;

final class Audio547623$17 implements TrackInfoCallback {
	final Audio547623 audio;
	final AudioItem item;
	
	Audio547623$17(Audio547623 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.updateStatus();
		
		// set up the properties of the track
		audio.trackFile = item.uri;
		
		if(trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackImageUrl = trackInfo.imageUrl;
		}
		else {
			// Without track info, artist, album and image URL become empty strings rather than
			// null.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackImageUrl = "";
		}
		
		// The description is always cleared, even when track info is present.
		audio.trackDescription = "";
		audio.trackTitle = item.title;
		
		audio.setUiState();
		
		audio.trackSelected = true;
		
		audio.showTrackNotification();
		
		audio.showDialog(2);
	}
}
