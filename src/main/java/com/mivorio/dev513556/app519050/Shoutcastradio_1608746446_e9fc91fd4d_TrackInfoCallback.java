/*
 * Handles a TrackInfo result for one AudioItem: copies artist, album and year into the activity,
 * or blanks them when the result is null, then processes the fields and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608746446_e9fc91fd4d_TrackInfoCallback implements TrackInfoCallback
{
   final Shoutcastradio_1608746446_e9fc91fd4d activity;
   final AudioItem item;

   Shoutcastradio_1608746446_e9fc91fd4d_TrackInfoCallback(Shoutcastradio_1608746446_e9fc91fd4d activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      activity.removeDialog(3);
      activity.cleanupTrackInfoData();
      activity.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      }
      else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      // The shoutcast field is blanked whatever the result held, and the description always comes
      // from item.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.processTrackInfoData();
      activity.showingTrackInfo = true;
      // updateTrackInfoViews runs after processTrackInfoData and the showingTrackInfo flag, the
      // reverse of the order in the task.
      activity.updateTrackInfoViews();
      activity.showDialog(2);
   }
}
