package com.mivorio.dev614087.app989995;

final class Audio547612$17 implements TrackInfoCallback {
    private final Audio547612 activity;
    private final AudioItem item;

    Audio547612$17(Audio547612 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearLoadingState();
        this.activity.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.bindTrackInfo();

        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoView();
        this.activity.showDialog(2);
    }
}
