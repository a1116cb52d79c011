/*
 * Runnable that shows dialog 2 for an item without looked-up details, calling the activity's
 * static helpers on it. The title and description come from the item, and the other track fields
 * are set to empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607942833_fde8b5a95c_ShowTrackInfoTask
  implements Runnable
{
  final Shoutcastradio_1607942833_fde8b5a95c outer;
  final AudioItem item;

  Shoutcastradio_1607942833_fde8b5a95c_ShowTrackInfoTask(Shoutcastradio_1607942833_fde8b5a95c activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Both helpers run here before the fields are assigned, whereas the callback refreshes
    // afterwards.
    Shoutcastradio_1607942833_fde8b5a95c.resetTrackInfo(this.outer);
    Shoutcastradio_1607942833_fde8b5a95c.refreshTrackInfoDialog(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    Shoutcastradio_1607942833_fde8b5a95c.bindTrackInfoFields(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
