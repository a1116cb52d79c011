package com.mivorio.dev513556.app519050;

/**
 * Shows track info for the item using only its own title and description, with the other fields
 * blank.
 */
final class Shoutcastradio_1608587098_e4e4318c3e_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1608587098_e4e4318c3e this$0;
    final AudioItem item;

    Shoutcastradio_1608587098_e4e4318c3e_ShowTrackInfoTask(Shoutcastradio_1608587098_e4e4318c3e this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        // This runs before showingTrackInfo is set to true, so it still sees the previous flag
        // value.
        this$0.updateTrackInfoState();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.formatTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
