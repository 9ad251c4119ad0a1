package com.mivorio.dev614087.app989995;

final class Audio547650$18 implements Runnable {
	Audio547650$18(com.mivorio.dev614087.app989995.Audio547650 x0, com.mivorio.dev614087.app989995.AudioItem x1) { this.audio = x0; this.item = x1; }
	final com.mivorio.dev614087.app989995.Audio547650 audio;
	final com.mivorio.dev614087.app989995.AudioItem item;
	
	@Override
	public final void run() {
		audio.removeDialog(3);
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
		audio.showDialog(2);
	} // run

}
