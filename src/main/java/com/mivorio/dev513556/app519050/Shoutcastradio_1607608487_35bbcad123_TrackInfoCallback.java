/*
 * Receives the tags read for one AudioItem and shows them in the activity's dialog 2. Dialog 3 is
 * removed and clearTrackInfo called before the fields are set, and refreshTrackInfoViews follows
 * once they hold the new values.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607608487_35bbcad123_TrackInfoCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1607608487_35bbcad123 activity;
  final AudioItem item;

  Shoutcastradio_1607608487_35bbcad123_TrackInfoCallback(Shoutcastradio_1607608487_35bbcad123 paramShoutcastradio_1607608487_35bbcad, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1607608487_35bbcad;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // Title and description always come from the item. A null TrackInfo leaves artist, album and
    // year empty instead of keeping old values.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always set empty on this path, whatever the TrackInfo holds.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // saveListPosition is called after the fields are set here, whereas the ShowTrackInfoTask
    // calls it before setting them.
    this.activity.saveListPosition();
    this.activity.showDialog(2);
  }
}
