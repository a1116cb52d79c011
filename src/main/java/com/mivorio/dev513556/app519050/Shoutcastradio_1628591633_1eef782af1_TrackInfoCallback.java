/*
 * Handles the finished track info request for one audio item. It removes dialog 3, copies title
 * and description from the item and artist, album and year from the result, then shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628591633_1eef782af1_TrackInfoCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1628591633_1eef782af1 activity;
  final AudioItem item;

  Shoutcastradio_1628591633_1eef782af1_TrackInfoCallback(Shoutcastradio_1628591633_1eef782af1 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.hideTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings so
    // earlier values are not left.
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
    this.activity.prepareTrackInfoDialog();
    this.activity.showingTrackInfo = true;
    // Runs after the fields and showingTrackInfo are set, the reverse of the order in
    // ShowTrackInfoTask.
    this.activity.resetTrackInfoState();
    this.activity.showDialog(2);
  }
}
