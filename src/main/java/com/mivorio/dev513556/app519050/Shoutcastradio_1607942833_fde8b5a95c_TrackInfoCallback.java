/*
 * Handles a track lookup result for one item. After removing dialog 3 and resetting, it copies the
 * item's title and description and the result's artist, album and year into the activity. It then
 * binds the fields, refreshes the dialog and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607942833_fde8b5a95c_TrackInfoCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1607942833_fde8b5a95c outer;
  final AudioItem item;

  Shoutcastradio_1607942833_fde8b5a95c_TrackInfoCallback(Shoutcastradio_1607942833_fde8b5a95c activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Shoutcastradio_1607942833_fde8b5a95c.resetTrackInfo(this.outer);
    this.outer.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    }
    else
    {
      // A null result still opens the dialog, with these three fields empty.
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Shoutcastradio_1607942833_fde8b5a95c.bindTrackInfoFields(this.outer);
    this.outer.showingTrackInfo = true;
    Shoutcastradio_1607942833_fde8b5a95c.refreshTrackInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
