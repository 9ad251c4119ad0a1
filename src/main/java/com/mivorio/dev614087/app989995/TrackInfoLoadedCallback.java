/*
 * Handles arriving track info by removing the progress dialog, filling the activity's track fields
 * from the item and from trackInfo, binding them, and showing the track-info dialog.
 */
package com.mivorio.dev614087.app989995;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
        TrackInfoLoadedCallback(final Audio547615 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(Audio547615.DIALOG_GETTING_TRACK_INFO);
            this.activity.clearLoadingState();
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                // A null trackInfo clears these three fields to empty strings instead of leaving
                // the values from an earlier track.
                this.activity.trackInfoAlbum = this.activity.trackInfoArtist = this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.bindTrackInfo();
            // Set before the track info dialog is shown.
            this.activity.showingTrackInfo = true;
            // Here the view is reset after bindTrackInfo, whereas ShowTrackInfoRunnable resets it
            // before binding.
            this.activity.resetTrackInfoView();
            this.activity.showDialog(Audio547615.DIALOG_TRACK_INFO);
        }

        final AudioItem item;

        final Audio547615 activity;
    }
