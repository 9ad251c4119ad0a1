package com.mivorio.dev614087.app989995;

// listener for the track info download of an audio item
final class Audio547623$16 implements Downloader.Listener {
	final Audio547623 audio;
	final AudioItem item;
	
	Audio547623$16(Audio547623 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 keep the message on the activity. Other error codes are ignored
		// here.
		if (errorCode == -3
				|| errorCode == -1) {
			audio.errorMessage = error;
		}
	}

	@Override
	public final void onDownloaded(TrackMetadata result) {
		audio.processTrackInfoResult(item, result);
	}
}
