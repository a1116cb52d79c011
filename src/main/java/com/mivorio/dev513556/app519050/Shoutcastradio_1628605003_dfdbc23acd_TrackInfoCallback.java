package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628605003_dfdbc23acd_TrackInfoCallback implements TrackInfoCallback {
   final Shoutcastradio_1628605003_dfdbc23acd this$0;
   final AudioItem item;

   Shoutcastradio_1628605003_dfdbc23acd_TrackInfoCallback(Shoutcastradio_1628605003_dfdbc23acd outer, AudioItem item) {
      this.this$0 = outer;
      this.item = item;
   }

   /**
    * Clears dialog 3 before filling the track-info fields and showing dialog 2.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoProgress();
      this.this$0.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year blank rather than null.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.prepareTrackInfoDialog();
      // Set before showDialog(2) so that dialog creation sees the flag.
      this.this$0.showingTrackInfo = true;
      this.this$0.resetTrackInfoState();
      this.this$0.showDialog(2);
   }
}
