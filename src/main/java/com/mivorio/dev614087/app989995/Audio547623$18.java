package com.mivorio.dev614087.app989995;

final class Audio547623$18 implements Runnable {
	final Audio547623 audio;
	final AudioItem item;
	
	Audio547623$18(Audio547623 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.updateStatus();
		
		// set up the properties of the track without any track info
		audio.trackFile = item.uri;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackImageUrl = "";
		audio.trackDescription = "";
		audio.trackTitle = item.title;
		audio.setUiState();
		
		audio.trackSelected = true;
		
		audio.showTrackNotification();
		
		audio.showDialog(2);
	}
}
