/*
 * Receives a track-info lookup result, fills the radio's track-info fields from the item and the
 * optional info, and opens dialog 2 after removing dialog 3. A null info leaves artist, album and
 * year empty, and the Shoutcast field is cleared in both cases.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoResultListener implements TrackInfoCallback {
   final Radio263442 radio;
   final AudioItem item;

   TrackInfoResultListener(Radio263442 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      radio.removeDialog(3);
      radio.hideTrackInfoProgress();
      radio.trackInfoTitle = item.title;

      if (info != null) {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      }
      else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      // The fields are set before the dialog is prepared, so it shows this track.
      radio.prepareTrackInfoDialog();
      radio.showingTrackInfo = true;
      radio.resetTrackInfoState();
      radio.showDialog(2);
   }
}
