/*
 * Fills Radio251779's track info fields from one AudioItem alone, with artist, album, year and
 * shoutcast left as empty strings. It then shows managed dialog 2 after removing dialog 3 and
 * hiding progress.
 */
package com.mivorio.dev513556.app519050;

final class Radio251779ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Radio251779 radio;

    Radio251779ShowTrackInfoTask(Radio251779 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * This is the same as Radio251779TrackInfoCallback without fetched info, except resetTrackInfoState runs before the
     * fields are set here.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoProgress();
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.prepareTrackInfoDialog();
        // The flag is set before showDialog(2), so it already holds when the dialog is requested.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
