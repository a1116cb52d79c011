package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607608487_35bbcad123$17
  implements Runnable
{
  final Shoutcastradio_1607608487_35bbcad123 activity;
  final AudioItem item;

  Shoutcastradio_1607608487_35bbcad123$17(Shoutcastradio_1607608487_35bbcad123 paramShoutcastradio_1607608487_35bbcad, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1607608487_35bbcad;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same steps as the TrackInfo callback, but with no track details: only the item's title and
    // description are shown. Here the list position is saved before the fields are set.
    this.activity.removeDialog(3);
    Shoutcastradio_1607608487_35bbcad123.clearTrackInfo(this.activity);
    Shoutcastradio_1607608487_35bbcad123.saveListPosition(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Shoutcastradio_1607608487_35bbcad123.refreshTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
