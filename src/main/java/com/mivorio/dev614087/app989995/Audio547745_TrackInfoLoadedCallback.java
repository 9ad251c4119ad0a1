/*
 * Callback that fills an Audio547745 screen's track info fields when a lookup returns and then
 * shows the track info dialog. Title and description come from the captured item, and the
 * Shoutcast field is always blanked.
 */
package com.mivorio.dev614087.app989995;

final class Audio547745_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio547745 audio;
    final AudioItem item;

    Audio547745_TrackInfoLoadedCallback(Audio547745 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio547745.DIALOG_GET_TRACK_INFO);
        audio.clearLoadingState();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so no earlier track's values remain.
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
        audio.showDialog(Audio547745.DIALOG_TRACK_INFO);
    }
}
