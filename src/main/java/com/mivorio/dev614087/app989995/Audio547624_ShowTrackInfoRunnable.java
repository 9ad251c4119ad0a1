/*
 * Shows the Audio547624 info dialog for a track whose info is not looked up. It replaces the
 * progress dialog, clears the pending lookup and fills in only the item's title and description.
 */
package com.mivorio.dev614087.app989995;

final class Audio547624_ShowTrackInfoRunnable implements Runnable
{
    final Audio547624 audio;
    final AudioItem item;

    Audio547624_ShowTrackInfoRunnable(Audio547624 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with all other fields empty, just as when no
        // track info is found.
        audio.removeDialog(Audio547624.PROGRESS_DIALOG_ID);
        audio.clearLoadingState();
        // The scroll reset runs before the fields change and does not read them.
        audio.resetTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio547624.INFO_DIALOG_ID);
    }
}
