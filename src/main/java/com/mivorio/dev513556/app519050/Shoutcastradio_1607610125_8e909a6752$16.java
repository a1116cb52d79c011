package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607610125_8e909a6752$16 implements TrackInfoCallback {
  final Shoutcastradio_1607610125_8e909a6752 this$0;
  final AudioItem val$item;

  Shoutcastradio_1607610125_8e909a6752$16(Shoutcastradio_1607610125_8e909a6752 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Shoutcastradio_1607610125_8e909a6752.access$5200(this$0);
    // Title and description always come from the item. Only artist, title and album come from the
    // track info.
    this$0.infoItemTitle = val$item.title;
    if (trackInfo != null) {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoTitle = trackInfo.title;
      this$0.infoAlbum = trackInfo.album;
    } else {
      this$0.infoArtist = "";
      this$0.infoTitle = "";
      this$0.infoAlbum = "";
    }
    // The comment is cleared in both cases, so no earlier item's comment is left showing.
    this$0.infoComment = "";
    this$0.infoItemDescription = val$item.description;
    Shoutcastradio_1607610125_8e909a6752.access$5000(this$0);
    this$0.trackInfoDialogShown = true;
    Shoutcastradio_1607610125_8e909a6752.access$5400(this$0);
    this$0.showDialog(2);
  }
}
