package com.mivorio.dev614087.app989995;

final class Audio547745$16 implements Downloader.Listener {
    final Audio547745 audio;
    final AudioItem item;

    Audio547745$16(Audio547745 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int code) {
        // Only codes -3 and -1 keep the returned HTML; all other error codes are ignored.
        if(code == -3 || code == -1) {
            audio.lastBadHtml = badHtml;
        }
    }
}
