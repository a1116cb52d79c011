/*
 * Hands a stream's status and its item to prepareTrackInfo. When StreamInfoTask reports an
 * unreadable page (-1) or one not in the 7.html form (-3), it keeps the URL it passed in
 * lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628605003_dfdbc23acd_DownloadListener implements StreamInfoTask.DownloadListener {
   final Shoutcastradio_1628605003_dfdbc23acd outer;
   final AudioItem item;

   Shoutcastradio_1628605003_dfdbc23acd_DownloadListener(Shoutcastradio_1628605003_dfdbc23acd outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      this.outer.prepareTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String html, int code) {
      // HTTP status codes are not kept; onStreamInfo still follows with StreamInfo.empty().
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
