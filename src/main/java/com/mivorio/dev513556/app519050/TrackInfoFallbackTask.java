/*
 * For one AudioItem, removes dialog 3, resets and redraws the radio's display, fills in the item's
 * title and URL with blank artist, album, genre and notes, applies them, marks the info ready and
 * shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoFallbackTask implements Runnable {
    final Radio263434 radio;
    final AudioItem item;

    TrackInfoFallbackTask(Radio263434 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio263434.resetTrackInfo(radio);
        Radio263434.updateDisplay(radio);
        radio.itemTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackNotes = "";
        radio.itemUrl = item.url;
        Radio263434.applyTrackInfo(radio);
        radio.infoReady = true;
        radio.showDialog(2);
    }
}
