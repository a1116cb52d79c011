/*
 * Opens the track-info dialog for an item without a lookup result. It removes dialog 3, hides the
 * progress and resets the state, then fills only title and description and leaves artist, album,
 * year and Shoutcast empty before showing dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class TrackReadyRunnable implements Runnable {
   final Radio263442 radio;
   final AudioItem item;

   TrackReadyRunnable(Radio263442 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.hideTrackInfoProgress();
      radio.resetTrackInfoState();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.prepareTrackInfoDialog();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
