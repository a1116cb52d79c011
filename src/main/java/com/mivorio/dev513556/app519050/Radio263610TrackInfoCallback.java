/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3, clears track info, and
 * takes title and description from the item and artist, album and year from the result. It then
 * loads the track rating, switches to the audio screen and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263610TrackInfoCallback implements TrackInfoCallback {
  final /* synthetic */ Radio263610 radio;
  final /* synthetic */ AudioItem item;

  Radio263610TrackInfoCallback(Radio263610 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null result sets the three lookup fields to empty strings.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.loadTrackRating();
    radio.showingTrackInfo = true;
    // Runs after showingTrackInfo is set, and before dialog 2 is opened.
    radio.switchToAudioScreen();
    radio.showDialog(2);
  }
}
