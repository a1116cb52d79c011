/*
 * Runnable that shows dialog 2 for an item without looked-up details. The artist, album, year and
 * Shoutcast fields are emptied, and the title and description are taken from the item.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607610125_8e909a6752_ShowTrackInfoTask implements Runnable {
  final Shoutcastradio_1607610125_8e909a6752 outer;
  final AudioItem item;

  Shoutcastradio_1607610125_8e909a6752_ShowTrackInfoTask(Shoutcastradio_1607610125_8e909a6752 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.hideTrackInfoProgress();
    // resetTrackInfoState is called here before the fields are filled; keep that order when moving
    // steps.
    outer.resetTrackInfoState();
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
