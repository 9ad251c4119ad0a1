/*
 * Ends an Audio547624 track info lookup that returned a TrackInfo or null. The progress dialog is
 * removed and the lookup state cleared. Title and description come from the item, artist, album
 * and year from the result, and then the info dialog opens.
 */
package com.mivorio.dev614087.app989995;

final class Audio547624_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio547624 audio;
    final AudioItem item;

    Audio547624_TrackInfoLoadedCallback(Audio547624 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio547624.PROGRESS_DIALOG_ID);
        audio.clearLoadingState();
        audio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty instead of null.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whether or not info was found.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before this bind, so it sees this item's values and never a mix with
        // the previous track's.
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoView();
        audio.showDialog(Audio547624.INFO_DIALOG_ID);
    }
}
