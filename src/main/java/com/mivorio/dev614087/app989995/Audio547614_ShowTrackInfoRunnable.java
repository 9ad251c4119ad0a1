/*
 * Shows a track's info without any looked-up data. It closes Audio547614's progress dialog, drops
 * the lookup, fills the activity's trackInfo fields from the item alone, and then opens
 * DIALOG_TRACK_INFO. The activity and item are fixed at construction, so a posted instance acts on
 * the screen that posted it.
 */
package com.mivorio.dev614087.app989995;

final class Audio547614_ShowTrackInfoRunnable implements Runnable {
    private final Audio547614 activity;
    private final AudioItem item;

    Audio547614_ShowTrackInfoRunnable(Audio547614 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens the dialog with only the item's title and description. Every other field is cleared
        // before bindTrackInfo reads it.
        this.activity.removeDialog(Audio547614.DIALOG_GET_TRACK_INFO);
        this.activity.clearLoadingState();
        // The view is scrolled back to its top before the new info goes in.
        this.activity.resetTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.bindTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio547614.DIALOG_TRACK_INFO);
    }
}
