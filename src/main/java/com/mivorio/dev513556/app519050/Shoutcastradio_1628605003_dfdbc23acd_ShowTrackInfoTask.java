/*
 * Runnable that drops dialog 3, resets the activity's track info state and opens dialog 2 with
 * only the item's title and description. Artist, album, year and the shoutcast field are set to
 * empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628605003_dfdbc23acd_ShowTrackInfoTask implements Runnable {
   final Shoutcastradio_1628605003_dfdbc23acd outer;
   final AudioItem item;

   Shoutcastradio_1628605003_dfdbc23acd_ShowTrackInfoTask(Shoutcastradio_1628605003_dfdbc23acd outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.hideTrackInfoProgress();
      // Reset comes before the fields are filled here; the callback resets after filling them.
      this.outer.resetTrackInfoState();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.prepareTrackInfoDialog();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
