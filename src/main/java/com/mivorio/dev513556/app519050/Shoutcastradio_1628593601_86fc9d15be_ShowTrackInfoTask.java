package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628593601_86fc9d15be_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1628593601_86fc9d15be this$0;

    final AudioItem val$item;

    Shoutcastradio_1628593601_86fc9d15be_ShowTrackInfoTask(Shoutcastradio_1628593601_86fc9d15be this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This shows the track dialog from the item's own title and description only. Unlike the
        // callback path, the now-playing UI is refreshed before the fields are filled.
        this$0.removeDialog(3);

        this$0.clearTrackInfo();
        this$0.updateNowPlayingUi();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
