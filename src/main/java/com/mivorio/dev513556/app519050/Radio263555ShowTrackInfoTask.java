/*
 * Runnable that opens dialog 2 for one captured item without looked-up tags: after dialog 3 is
 * removed and the state reset, only the item's title and description are filled.
 */
package com.mivorio.dev513556.app519050;

final class Radio263555ShowTrackInfoTask
  implements Runnable
{
  final Radio263555 outer;
  final AudioItem item;

  Radio263555ShowTrackInfoTask(Radio263555 paramRadio263555, AudioItem paramAudioItem)
  {
    this.outer = paramRadio263555;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    // Here the dialog is prepared before the fields are filled. Artist, album and year always stay
    // empty.
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoViews();
    // The flag is set before showDialog(2), so it is already true when the dialog is requested.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
