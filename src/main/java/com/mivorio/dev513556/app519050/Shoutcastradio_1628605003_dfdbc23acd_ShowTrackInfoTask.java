package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628605003_dfdbc23acd_ShowTrackInfoTask implements Runnable {
   final Shoutcastradio_1628605003_dfdbc23acd this$0;
   final AudioItem item;

   Shoutcastradio_1628605003_dfdbc23acd_ShowTrackInfoTask(Shoutcastradio_1628605003_dfdbc23acd outer, AudioItem item) {
      this.this$0 = outer;
      this.item = item;
   }

   /**
    * Fallback that shows the item's own title and description, with artist, album, year and
    * shoutcast left blank.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoProgress();
      this.this$0.resetTrackInfoState();
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.prepareTrackInfoDialog();
      // Set before showDialog(2), in the same order as the callback path.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
