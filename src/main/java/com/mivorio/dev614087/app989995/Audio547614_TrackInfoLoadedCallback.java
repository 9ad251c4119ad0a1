/*
 * Turns one item's tag or page lookup result into Audio547614's track info. The progress dialog
 * closes, and the title and description come from the item. Artist, album and year come from the
 * TrackInfo, or become empty when it is null, and the shoutcast section is always emptied.
 */
package com.mivorio.dev614087.app989995;

final class Audio547614_TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Audio547614 activity;
    private final AudioItem item;

    Audio547614_TrackInfoLoadedCallback(Audio547614 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio547614.DIALOG_GET_TRACK_INFO);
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

        // This runs before showingTrackInfo is set, so it fills the view only if the flag is still
        // true from an earlier show.
        this.activity.bindTrackInfo();

        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoView();
        this.activity.showDialog(Audio547614.DIALOG_TRACK_INFO);
    }
}
