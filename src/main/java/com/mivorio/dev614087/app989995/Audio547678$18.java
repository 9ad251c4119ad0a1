package com.mivorio.dev614087.app989995;

final class Audio547678$18
    implements Runnable
{

    final Audio547678 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

    Audio547678$18(Audio547678 audio547678, AudioItem audioitem)
    {
        owner = audio547678;
        item = audioitem;
    }
}
