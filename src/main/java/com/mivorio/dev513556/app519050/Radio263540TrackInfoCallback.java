/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3 and hides the progress,
 * and takes title and description from the item and artist, album and year from the result. It
 * then prepares the dialog, marks showingTrackInfo, resets state and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263540TrackInfoCallback implements TrackInfoCallback {
    final Radio263540 outer;
    final AudioItem item;

    Radio263540TrackInfoCallback(Radio263540 radio, AudioItem audioItem) {
      outer = radio;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.hideTrackInfoProgress();
      this.outer.trackInfoTitle = this.item.title;
      // With a null result, the three lookup fields are set to empty strings instead.
      if (trackInfo != null) {
        this.outer.trackInfoArtist = trackInfo.artist;
        this.outer.trackInfoAlbum = trackInfo.album;
        this.outer.trackInfoYear = trackInfo.year;
      } else {
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
      }
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.prepareTrackInfoDialog();
      this.outer.showingTrackInfo = true;
      // Runs after the fields and showingTrackInfo are set, unlike the no-lookup task, which
      // resets state first.
      this.outer.resetTrackInfoState();
      this.outer.showDialog(2);
    }
  }
