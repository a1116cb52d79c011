/*
 * Runnable that opens track info dialog 2 for one item without any lookup result, after dismissing
 * dialog 3 and hiding the progress indicator.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628604320_640a567350_ShowTrackInfoTask implements Runnable {
  final Shoutcastradio_1628604320_640a567350 outer;
  final com.mivorio.dev513556.app519050.AudioItem item;

  Shoutcastradio_1628604320_640a567350_ShowTrackInfoTask(Shoutcastradio_1628604320_640a567350 outer, com.mivorio.dev513556.app519050.AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.hideTrackInfoProgress();
    // Here resetTrackInfoState runs before the fields are filled, while the callback classes call
    // it after showingTrackInfo is set.
    outer.resetTrackInfoState();
    // Fallback without lookup data: only the item's title and description are shown, and every
    // other field is blank.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.prepareTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
