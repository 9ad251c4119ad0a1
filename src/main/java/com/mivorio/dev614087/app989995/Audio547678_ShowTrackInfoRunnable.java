/*
 * Runnable that opens the track info dialog on an Audio547678 screen from the item alone: it
 * removes the progress dialog, clears loading state, resets the view, fills and binds the fields
 * and shows the dialog.
 */
package com.mivorio.dev614087.app989995;

final class Audio547678_ShowTrackInfoRunnable
    implements Runnable
{

    /**
     * Set once in the constructor; every field and dialog call in run goes to this screen.
     */
    final Audio547678 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(Audio547678.DIALOG_PROGRESS);
        owner.clearLoadingState();
        owner.resetTrackInfoView();
        // Shows only the item's own title and description, with all other fields cleared.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio547678.DIALOG_TRACK_INFO);
    }

    Audio547678_ShowTrackInfoRunnable(Audio547678 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
