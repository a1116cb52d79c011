/*
 * Runnable that fills the radio's track-info fields from the captured item alone and opens dialog
 * 2. It closes dialog 3, hides the progress and resets state before writing the fields, sets
 * artist, album, year and shoutcast to empty strings, then prepares the dialog.
 */
package com.mivorio.dev513556.app519050;

final class Radio263540ShowTrackInfoTask implements Runnable {
    final Radio263540 outer;
    final AudioItem item;

    Radio263540ShowTrackInfoTask(Radio263540 radio, AudioItem audioItem) {
      outer = radio;
      item = audioItem;
    }

    @Override
    public final void run() {
      this.outer.removeDialog(3);
      this.outer.hideTrackInfoProgress();
      this.outer.resetTrackInfoState();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.prepareTrackInfoDialog();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
    }
  }
