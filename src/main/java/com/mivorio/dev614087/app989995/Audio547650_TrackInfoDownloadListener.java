/*
 * Downloader listener bound to one screen and the item the download was made for: a result goes
 * with that item to showTrackInfo, and an error changes nothing but lastBadHtml.
 */
package com.mivorio.dev614087.app989995;

final class Audio547650_TrackInfoDownloadListener implements Downloader.Listener {
	Audio547650_TrackInfoDownloadListener(Audio547650 audio, AudioItem item) { this.audio = audio; this.item = item; }
	final Audio547650 audio;
	final AudioItem item;
	
	@Override
	public final void onDownloaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Any other error code leaves lastBadHtml as it was.
		if (errorCode == Downloader.ERROR_NO_PAGE || errorCode == Downloader.ERROR_NOT_STATUS_PAGE) {
			audio.lastBadHtml = url;
		} // if
	} // onError
	
}
