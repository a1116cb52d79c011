package com.mivorio.dev513556.app519050;

final class Radio262680ShowTrackInfoTask implements Runnable {

    final Radio262680 this$0;
    final AudioItem item;

    Radio262680ShowTrackInfoTask(Radio262680 radio262680, AudioItem audioitem) {
        this$0 = radio262680;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description, with every looked-up
        // field left blank.
        this$0.removeDialog(3);
        this$0.prepareTrackInfo();
        this$0.dismissTrackInfoProgress();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
