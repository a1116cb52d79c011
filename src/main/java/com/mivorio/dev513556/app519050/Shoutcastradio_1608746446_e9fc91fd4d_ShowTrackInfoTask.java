/*
 * Runnable that fills the activity's track-info fields from the item alone, leaving every
 * looked-up field blank, and then shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608746446_e9fc91fd4d_ShowTrackInfoTask implements Runnable
{
   final Shoutcastradio_1608746446_e9fc91fd4d activity;
   final AudioItem item;

   Shoutcastradio_1608746446_e9fc91fd4d_ShowTrackInfoTask(Shoutcastradio_1608746446_e9fc91fd4d activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      // Here cleanupTrackInfoData and updateTrackInfoViews both run before the fields are set,
      // whereas the TrackInfoCallback calls updateTrackInfoViews only after processTrackInfoData.
      activity.cleanupTrackInfoData();
      // Clears the pending-lookup item; the views are filled from the fields below when dialog 2
      // is shown.
      activity.updateTrackInfoViews();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.processTrackInfoData();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
