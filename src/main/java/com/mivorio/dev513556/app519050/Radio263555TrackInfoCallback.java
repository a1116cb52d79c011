package com.mivorio.dev513556.app519050;

final class Radio263555TrackInfoCallback implements TrackInfoCallback {
  final Radio263555 this$0;
  final AudioItem item;

  Radio263555TrackInfoCallback(Radio263555 radio, AudioItem audioItem) {
    this$0 = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first, then the track-info fields are reset and refilled before dialog 2
    // is shown. A null trackInfo leaves artist, album and year empty.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
