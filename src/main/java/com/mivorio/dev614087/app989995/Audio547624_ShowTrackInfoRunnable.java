package com.mivorio.dev614087.app989995;

final class Audio547624_ShowTrackInfoRunnable implements Runnable
{
    final Audio547624 this$0;
    final AudioItem val$item;

    Audio547624_ShowTrackInfoRunnable(Audio547624 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with all other fields empty, just as when no
        // track info is found.
        this$0.removeDialog(Audio547624.PROGRESS_DIALOG_ID);
        this$0.clearLoadingState();
        this$0.resetTrackInfoView();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(Audio547624.INFO_DIALOG_ID);
    }
}
