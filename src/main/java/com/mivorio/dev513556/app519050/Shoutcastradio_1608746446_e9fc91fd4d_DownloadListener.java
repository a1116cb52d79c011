/*
 * Relays a stream-info download for one AudioItem to the activity: results go to showTrackInfo,
 * and the string from an error of type -3 or -1 is kept in lastBadUrl.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608746446_e9fc91fd4d_DownloadListener implements StreamInfoTask.DownloadListener
{
   final Shoutcastradio_1608746446_e9fc91fd4d activity;
   final AudioItem item;

   Shoutcastradio_1608746446_e9fc91fd4d_DownloadListener(Shoutcastradio_1608746446_e9fc91fd4d activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo)
   {
      activity.showTrackInfo(item, streamInfo);
   }

   @Override
   public final void onError(String url, int errorType)
   {
      // Any other error type changes nothing.
      if (errorType == -3 || errorType == -1)
      {
         activity.lastBadUrl = url;
      }
   }
}
