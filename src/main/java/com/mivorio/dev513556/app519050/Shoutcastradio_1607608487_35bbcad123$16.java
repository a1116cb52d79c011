package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607608487_35bbcad123$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1607608487_35bbcad123 activity;
  final AudioItem item;

  Shoutcastradio_1607608487_35bbcad123$16(Shoutcastradio_1607608487_35bbcad123 paramShoutcastradio_1607608487_35bbcad, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1607608487_35bbcad;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.activity.removeDialog(3);
    Shoutcastradio_1607608487_35bbcad123.clearTrackInfo(this.activity);
    this.activity.trackTitle = this.item.title;
    // Title and description always come from the item. A null TrackInfo leaves artist, album and
    // genre empty instead of keeping old values.
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Shoutcastradio_1607608487_35bbcad123.refreshTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    // The list position is saved after the views refresh and before dialog 2 opens.
    Shoutcastradio_1607608487_35bbcad123.saveListPosition(this.activity);
    this.activity.showDialog(2);
  }
}
