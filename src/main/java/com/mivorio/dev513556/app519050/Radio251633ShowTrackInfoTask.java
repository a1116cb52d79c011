package com.mivorio.dev513556.app519050;

final class Radio251633ShowTrackInfoTask implements Runnable {
    final Radio251633 radio;
    final AudioItem item;

    Radio251633ShowTrackInfoTask(Radio251633 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as Radio251633TrackInfoCallback without track info: only title and description come from
        // the item, and every other field stays empty.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
