package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607610125_8e909a6752_TrackInfoCallback implements TrackInfoCallback {
  final Shoutcastradio_1607610125_8e909a6752 this$0;
  final AudioItem val$item;

  Shoutcastradio_1607610125_8e909a6752_TrackInfoCallback(Shoutcastradio_1607610125_8e909a6752 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.hideTrackInfoProgress();
    // Title and description always come from the item. Only artist, album and year come from the
    // track info.
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The stream status is cleared in both cases, so no earlier item's status is left showing.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.prepareTrackInfoDialog();
    this$0.showingTrackInfo = true;
    this$0.resetTrackInfoState();
    this$0.showDialog(2);
  }
}
