package com.mivorio.dev614087.app989995;

final class Audio547624_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio547624 this$0;
    final AudioItem val$item;

    Audio547624_TrackInfoLoadedCallback(Audio547624 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(Audio547624.PROGRESS_DIALOG_ID);
        this$0.clearLoadingState();
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo leaves artist, album and year empty instead of null.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whether or not info was found.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoView();
        this$0.showDialog(Audio547624.INFO_DIALOG_ID);
    }
}
