package com.mivorio.dev513556.app519050;

/**
 * Same outcome as a null TrackInfo in the callback: title and description come from the item, the
 * other fields are blanked, then dialog 2 is shown.
 */
final class Radio263560ShowTrackInfoTask
  implements Runnable
{
  final Radio263560 this$0;
  final AudioItem val$item;

  Radio263560ShowTrackInfoTask(Radio263560 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.hideTrackInfoProgress();
    this.this$0.resetTrackInfoState();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
