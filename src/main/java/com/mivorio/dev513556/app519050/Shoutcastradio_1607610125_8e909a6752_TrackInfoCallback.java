package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607610125_8e909a6752_TrackInfoCallback implements TrackInfoCallback {
  final Shoutcastradio_1607610125_8e909a6752 outer;
  final AudioItem item;

  Shoutcastradio_1607610125_8e909a6752_TrackInfoCallback(Shoutcastradio_1607610125_8e909a6752 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.hideTrackInfoProgress();
    // Title and description always come from the item. Only artist, album and year come from the
    // track info.
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The stream status is cleared in both cases, so no earlier item's status is left showing.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.prepareTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.resetTrackInfoState();
    outer.showDialog(2);
  }
}
