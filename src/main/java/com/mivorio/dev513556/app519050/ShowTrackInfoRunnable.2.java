package com.mivorio.dev513556.app519050;

/**
 * Shows the info dialog using only the item's title and description. Artist, album, year and
 * shoutcast text are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio262869 radio;
    ShowTrackInfoRunnable(Radio262869 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.refreshDisplay();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
