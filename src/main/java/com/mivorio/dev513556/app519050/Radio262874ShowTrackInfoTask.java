/*
 * Shows Radio262874's dialog 2 for an item without fetched metadata. clearTrackInfo and
 * saveListState run first, then title and description are copied, the rest blanked and
 * bindTrackInfo called.
 */
package com.mivorio.dev513556.app519050;

final class Radio262874ShowTrackInfoTask implements Runnable {
    final Radio262874 radio;
    final AudioItem item;

    Radio262874ShowTrackInfoTask(Radio262874 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // saveListState runs here before the fields change, but last in
        // Radio262874TrackInfoCallback.
        radio.saveListState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
