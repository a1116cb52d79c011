/*
 * Runnable that closes dialog 3, hides the progress and resets track-info state before writing any
 * field. It then takes title and description from the captured item, blanks artist, album, year
 * and shoutcast, prepares the dialog and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263560ShowTrackInfoTask
  implements Runnable
{
  final Radio263560 outer;
  final AudioItem item;

  Radio263560ShowTrackInfoTask(Radio263560 radio, AudioItem item)
  {
    outer = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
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
