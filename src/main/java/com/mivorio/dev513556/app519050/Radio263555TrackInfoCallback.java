/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3, resets track info, and
 * takes title and description from the item and artist, album and year from the result. It then
 * refreshes the views, marks showingTrackInfo, prepares the dialog and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263555TrackInfoCallback implements TrackInfoCallback {
  final Radio263555 outer;
  final AudioItem item;

  Radio263555TrackInfoCallback(Radio263555 radio, AudioItem audioItem) {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null result yields empty strings for artist, album and year.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
