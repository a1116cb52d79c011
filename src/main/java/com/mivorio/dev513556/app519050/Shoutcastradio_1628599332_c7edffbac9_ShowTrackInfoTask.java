/*
 * Runnable that puts one AudioItem's title and description into the activity's track info fields
 * and opens dialog 2. Artist, album, year and the shoutcast field become empty strings, the same
 * values the matching callback sets for a null TrackInfo.
 */
package com.mivorio.dev513556.app519050;

// Shows the track info dialog with only the audio item's own title and description.
final class Shoutcastradio_1628599332_c7edffbac9_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // prepareTrackInfoDialog runs here before any field is set, while the callback calls it
        // last. updateTrackInfoViews comes only after all six fields are assigned.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Shoutcastradio_1628599332_c7edffbac9 activity;
    final AudioItem item;


    Shoutcastradio_1628599332_c7edffbac9_ShowTrackInfoTask(Shoutcastradio_1628599332_c7edffbac9 shoutcastradio_1628599332_c7edffbac, AudioItem audioitem)
    {
        activity = shoutcastradio_1628599332_c7edffbac;
        item = audioitem;
    }
}
