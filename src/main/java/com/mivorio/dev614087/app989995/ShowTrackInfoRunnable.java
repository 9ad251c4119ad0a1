/*
 * Shows the track-info dialog for one item using only its title and description, after removing
 * the progress dialog and clearing the loading state; artist, album, year and shoutcast are
 * blanked.
 */
package com.mivorio.dev614087.app989995;

final class ShowTrackInfoRunnable implements Runnable {
        ShowTrackInfoRunnable(Audio547615 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(Audio547615.DIALOG_GETTING_TRACK_INFO);
            this.activity.clearLoadingState();
            this.activity.resetTrackInfoView();
            this.activity.trackInfoTitle = this.item.title;
            // The chained assignment sets all four fields to the same empty string.
            this.activity.trackInfoShoutcast = (this.activity.trackInfoYear = this.activity.trackInfoAlbum = this.activity.trackInfoArtist = "");
            this.activity.trackInfoDescription = this.item.description;
            this.activity.bindTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(Audio547615.DIALOG_TRACK_INFO);
        }

        final AudioItem item;

        final Audio547615 activity;
    }
