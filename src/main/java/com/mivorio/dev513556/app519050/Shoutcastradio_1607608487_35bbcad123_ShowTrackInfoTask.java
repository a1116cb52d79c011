/*
 * Runnable that removes dialog 3 and calls clearTrackInfo and saveListPosition. It then sets the
 * activity's track-info fields from the AudioItem and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607608487_35bbcad123_ShowTrackInfoTask
  implements Runnable
{
  final Shoutcastradio_1607608487_35bbcad123 activity;
  final AudioItem item;

  Shoutcastradio_1607608487_35bbcad123_ShowTrackInfoTask(Shoutcastradio_1607608487_35bbcad123 paramShoutcastradio_1607608487_35bbcad, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1607608487_35bbcad;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.saveListPosition();
    this.activity.trackInfoTitle = this.item.title;
    // No tag source is used here, so artist, album, year and shoutcast are written as empty
    // strings.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // refreshTrackInfoViews runs once every field holds its new value, and showingTrackInfo is set
    // before showDialog(2).
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
