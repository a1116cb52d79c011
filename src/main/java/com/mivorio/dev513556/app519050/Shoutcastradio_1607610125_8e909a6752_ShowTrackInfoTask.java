package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607610125_8e909a6752_ShowTrackInfoTask implements Runnable {
  final Shoutcastradio_1607610125_8e909a6752 this$0;
  final AudioItem val$item;

  Shoutcastradio_1607610125_8e909a6752_ShowTrackInfoTask(Shoutcastradio_1607610125_8e909a6752 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.hideTrackInfoProgress();
    this$0.resetTrackInfoState();
    // This is the no-track-info path: it shows the item's own title and description with all track
    // fields blank.
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.prepareTrackInfoDialog();
    this$0.showingTrackInfo = true;
    // trackInfoDialogShown is set before showDialog, matching the successful path.
    this$0.showDialog(2);
  }
}
