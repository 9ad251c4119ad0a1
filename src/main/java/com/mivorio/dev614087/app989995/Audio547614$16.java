package com.mivorio.dev614087.app989995;

final class Audio547614$16 implements Downloader.Listener {
    private final Audio547614 activity;
    private final AudioItem item;

    Audio547614$16(Audio547614 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int httpStatusCode) {
        // Only status codes -3 and -1 keep the returned html on the activity. Other errors are
        // ignored.
        if (httpStatusCode == -3 || httpStatusCode == -1)
            this.activity.lastHtml = html;
    }
}
