/*
 * Shows the track-info dialog using only the audio item's own data. It removes dialog 3 and the
 * progress indicator, resets the lookup state, fills the title and description from the item,
 * blanks the other fields, flags the dialog as showing and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoFallback
  implements Runnable
{
  final Radio251805 owner;
  final AudioItem item;
  
  TrackInfoFallback(Radio251805 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.hideTrackInfoProgress();
    this.owner.resetTrackInfoState();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.prepareTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
