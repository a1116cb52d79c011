/*
 * Fills the activity's track info fields from the audio item alone, leaving artist, album, year
 * and the shoutcast field empty, and then shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628591633_1eef782af1_ShowTrackInfoTask
  implements Runnable
{
  final Shoutcastradio_1628591633_1eef782af1 activity;
  final AudioItem item;

  Shoutcastradio_1628591633_1eef782af1_ShowTrackInfoTask(Shoutcastradio_1628591633_1eef782af1 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideTrackInfoProgress();
    // Runs before the fields are set, unlike TrackInfoCallback, which calls resetTrackInfoState
    // after them.
    this.activity.resetTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Called only after every field is assigned, so it sees this item's values.
    this.activity.prepareTrackInfoDialog();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
