/*
 * Callback run when a track info lookup for one item returns: it removes the progress dialog,
 * clears loading state, fills the screen's track info fields from the item and the result, binds
 * them and shows the track info dialog.
 */
package com.mivorio.dev614087.app989995;

final class Audio547678_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio547678 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Audio547678.DIALOG_PROGRESS);
        owner.clearLoadingState();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are cleared so no values from an earlier
        // track remain.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always empty here. Title and description always come from the item, not from trackinfo.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        // Set before the view reset and showDialog, so it is already true when the dialog is
        // shown.
        owner.showingTrackInfo = true;
        owner.resetTrackInfoView();
        owner.showDialog(Audio547678.DIALOG_TRACK_INFO);
    }

    Audio547678_TrackInfoLoadedCallback(Audio547678 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
