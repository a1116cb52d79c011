/*
 * Runnable that builds the track-info dialog from the captured item alone and swaps dialog 3 for
 * dialog 2. Title and description come from the item, while artist, album, year and shoutcast are
 * blanked. resetTrackInfo and refreshTrackInfo run before the fields are written, and
 * updateTrackInfoText runs after.
 */
package com.mivorio.dev513556.app519050;

final class Radio263439ShowTrackInfoTask
implements Runnable {
    final Radio263439 radio;
    final AudioItem item;

    Radio263439ShowTrackInfoTask(Radio263439 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.refreshTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
