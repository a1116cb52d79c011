/*
 * TrackInfoCallback that fills the activity's track info fields for one item and opens dialog 2.
 * Title and description come from the item, and artist, album and year from trackInfo. A null
 * trackInfo, passed when the track could not be read, leaves those three empty.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628605003_dfdbc23acd_TrackInfoCallback implements TrackInfoCallback {
   final Shoutcastradio_1628605003_dfdbc23acd outer;
   final AudioItem item;

   Shoutcastradio_1628605003_dfdbc23acd_TrackInfoCallback(Shoutcastradio_1628605003_dfdbc23acd outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.hideTrackInfoProgress();
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The shoutcast field is always emptied, since a tag read gives no value for it.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.prepareTrackInfoDialog();
      this.outer.showingTrackInfo = true;
      // resetTrackInfoState runs after every field and showingTrackInfo are set, just before
      // showDialog.
      this.outer.resetTrackInfoState();
      this.outer.showDialog(2);
   }
}
