package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628595232_c38802ee29_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1628595232_c38802ee29 owner;
    final AudioItem val$item;

    Shoutcastradio_1628595232_c38802ee29_ShowTrackInfoTask(final Shoutcastradio_1628595232_c38802ee29 owner,
            final AudioItem audioItem) {
        this.owner = owner;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's title and description. Unlike the callback path,
        // prepareTrackInfoDialog runs before the fields are filled.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
