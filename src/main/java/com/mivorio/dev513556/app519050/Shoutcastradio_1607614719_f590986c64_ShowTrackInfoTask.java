package com.mivorio.dev513556.app519050;

/**
 * Fallback that shows dialog 2 with only the item's title and description; all other fields are
 * blanked.
 */
final class Shoutcastradio_1607614719_f590986c64_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1607614719_f590986c64 this$0;
    final AudioItem val$item;

    Shoutcastradio_1607614719_f590986c64_ShowTrackInfoTask(Shoutcastradio_1607614719_f590986c64 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        // Unlike the onTrackInfo path, resetTrackInfoState runs here before the fields are filled.
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
