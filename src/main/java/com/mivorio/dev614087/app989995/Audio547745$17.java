package com.mivorio.dev614087.app989995;

final class Audio547745$17 implements TrackInfoCallback {
    final Audio547745 audio;
    final AudioItem item;

    Audio547745$17(Audio547745 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        audio.removeDialog(3);
        audio.clearLoadingState();
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoView();
        audio.showDialog(2);
    }
}
