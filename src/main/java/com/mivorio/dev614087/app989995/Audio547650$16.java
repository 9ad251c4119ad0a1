package com.mivorio.dev614087.app989995;

/**
 * For every result, only error codes -3 and -1 store the html in lastBadHtml. Other codes keep the
 * previous value.
 */
final class Audio547650$16 implements Downloader.Listener {
	Audio547650$16(com.mivorio.dev614087.app989995.Audio547650 x0, com.mivorio.dev614087.app989995.AudioItem x1) { this.audio = x0; this.item = x1; }
	final com.mivorio.dev614087.app989995.Audio547650 audio;
	final com.mivorio.dev614087.app989995.AudioItem item;
	
	@Override
	public final void onDownloaded(com.mivorio.dev614087.app989995.TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int err) {
		if (err == -3 || err == -1) {
			audio.lastBadHtml = html;
		} // if
	} // onError
	
}
