package com.mivorio.dev614087.app989995;

/**
 * Shows fetched track details for one AudioItem, using its own title and description.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
        TrackInfoLoadedCallback(final Audio547615 activity, AudioItem audioitem) {
            this.outer = activity;
            this.item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            this.outer.removeDialog(3);
            this.outer.clearLoadingState();
            this.outer.trackInfoTitle = this.item.title;
            if (trackinfo != null) {
                this.outer.trackInfoArtist = trackinfo.artist;
                this.outer.trackInfoAlbum = trackinfo.album;
                this.outer.trackInfoYear = trackinfo.year;
            } else {
                // A null result blanks artist, album and year, so values from an earlier track are
                // not shown.
                this.outer.trackInfoAlbum = this.outer.trackInfoArtist = this.outer.trackInfoYear = "";
            }
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.bindTrackInfo();
            // Set before showDialog(2) runs.
            this.outer.showingTrackInfo = true;
            this.outer.resetTrackInfoView();
            this.outer.showDialog(2);
        }

        final AudioItem item;

        final Audio547615 outer;
    }
