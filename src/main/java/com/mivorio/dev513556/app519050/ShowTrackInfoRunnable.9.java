/*
 * Fills the owner's track-info fields from an AudioItem alone, blanking artist, album, year and
 * the shoutcast field, then marks showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1628596567_361f44350b owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Shoutcastradio_1628596567_361f44350b owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed and the owner's two helpers run before any field is overwritten.
    this.owner.removeDialog(3);
    Shoutcastradio_1628596567_361f44350b.access$5200(this.owner);
    Shoutcastradio_1628596567_361f44350b.access$5400(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Shoutcastradio_1628596567_361f44350b.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
