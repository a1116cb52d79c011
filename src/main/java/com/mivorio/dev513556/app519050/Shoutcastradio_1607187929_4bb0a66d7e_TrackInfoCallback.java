/*
 * Shows the tags read for one AudioItem in the activity's dialog 2, after removing dialog 3 and
 * calling dismissTrackInfoLoading. Title and description are always taken from the item, and the
 * other fields from the TrackInfo.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607187929_4bb0a66d7e_TrackInfoCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1607187929_4bb0a66d7e activity;
  final AudioItem item;

  Shoutcastradio_1607187929_4bb0a66d7e_TrackInfoCallback(Shoutcastradio_1607187929_4bb0a66d7e activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoLoading();
    this.activity.trackInfoTitle = this.item.title;
    // If the TrackInfo is null, artist, album and year are set to empty strings rather than
    // keeping their old contents.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // Here resetTrackInfoViews follows refreshTrackInfoViews, while the ShowTrackInfoTask for this
    // activity calls it first.
    this.activity.resetTrackInfoViews();
    this.activity.showDialog(2);
  }
}
