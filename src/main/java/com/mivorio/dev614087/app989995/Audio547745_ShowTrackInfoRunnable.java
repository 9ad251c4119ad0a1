/*
 * Runnable that opens the track info dialog on an Audio547745 screen from the item alone, after
 * removing the getting-track-info dialog and clearing the loading state.
 */
package com.mivorio.dev614087.app989995;

final class Audio547745_ShowTrackInfoRunnable implements Runnable {
    final Audio547745 audio;
    final AudioItem item;

    Audio547745_ShowTrackInfoRunnable(Audio547745 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's title and description. Every other field is blanked
        // so no earlier values remain.
        audio.removeDialog(Audio547745.DIALOG_GET_TRACK_INFO);
        audio.clearLoadingState();
        audio.resetTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfo();
        // Set before showDialog, so the flag is already true when the dialog opens.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio547745.DIALOG_TRACK_INFO);
    }

}
