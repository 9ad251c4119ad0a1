package com.mivorio.dev614087.app989995;

/**
 * Shows track info built only from the item. Every fetched field is left blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
        ShowTrackInfoRunnable(Audio547615 activity, AudioItem audioitem) {
            this.outer = activity;
            this.item = audioitem;
            return;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.clearLoadingState();
            this.outer.resetTrackInfoView();
            this.outer.trackInfoTitle = this.item.title;
            // Blanks the fields so values from an earlier track are not shown.
            this.outer.trackInfoShoutcast = (this.outer.trackInfoYear = this.outer.trackInfoAlbum = this.outer.trackInfoArtist = "");
            this.outer.trackInfoDescription = this.item.description;
            this.outer.bindTrackInfo();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }

        final AudioItem item;

        final Audio547615 outer;
    }
