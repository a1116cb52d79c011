package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607610125_8e909a6752$17 implements Runnable {
  final Shoutcastradio_1607610125_8e909a6752 this$0;
  final AudioItem val$item;

  Shoutcastradio_1607610125_8e909a6752$17(Shoutcastradio_1607610125_8e909a6752 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Shoutcastradio_1607610125_8e909a6752.access$5200(this$0);
    Shoutcastradio_1607610125_8e909a6752.access$5400(this$0);
    // This is the no-track-info path: it shows the item's own title and description with all track
    // fields blank.
    this$0.infoItemTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoTitle = "";
    this$0.infoAlbum = "";
    this$0.infoComment = "";
    this$0.infoItemDescription = val$item.description;
    Shoutcastradio_1607610125_8e909a6752.access$5000(this$0);
    this$0.trackInfoDialogShown = true;
    // trackInfoDialogShown is set before showDialog, matching the successful path.
    this$0.showDialog(2);
  }
}
