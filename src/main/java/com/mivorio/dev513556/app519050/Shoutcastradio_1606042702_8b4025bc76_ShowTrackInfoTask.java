/*
 * Runnable that removes dialog 3, calls dismissTrackInfoLoading and resetTrackInfoViews, then
 * fills the activity's track-info fields from the AudioItem alone and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1606042702_8b4025bc76_ShowTrackInfoTask
  implements Runnable
{
  final Shoutcastradio_1606042702_8b4025bc76 activity;
  final AudioItem item;

  Shoutcastradio_1606042702_8b4025bc76_ShowTrackInfoTask(Shoutcastradio_1606042702_8b4025bc76 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoLoading();
    this.activity.resetTrackInfoViews();
    this.activity.trackInfoTitle = this.item.title;
    // No tags are read on this path, so artist, album, year and shoutcast are set to empty strings
    // instead of being left over from an earlier track.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // refreshTrackInfoViews runs after every field is written and before showingTrackInfo is set.
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
