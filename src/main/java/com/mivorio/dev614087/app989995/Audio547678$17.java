package com.mivorio.dev614087.app989995;

final class Audio547678$17
    implements TrackInfoCallback
{

    final Audio547678 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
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
        owner.showingTrackInfo = true;
        owner.resetTrackInfoView();
        owner.showDialog(2);
    }

    Audio547678$17(Audio547678 audio547678, AudioItem audioitem)
    {
        owner = audio547678;
        item = audioitem;
    }
}
