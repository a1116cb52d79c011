package com.mivorio.dev513556.app519050;

/**
 * Shows the item's own title and description with every looked-up field blank. It runs access$5400
 * before setting the fields, unlike the track-info callback.
 */
final class Shoutcastradio_1626513381_e6d6f5e91e_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1626513381_e6d6f5e91e this$0;
    final AudioItem val$item;

    Shoutcastradio_1626513381_e6d6f5e91e_ShowTrackInfoTask(Shoutcastradio_1626513381_e6d6f5e91e paramActivity, AudioItem paramSong) {
        this$0 = paramActivity;
        val$item = paramSong;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
