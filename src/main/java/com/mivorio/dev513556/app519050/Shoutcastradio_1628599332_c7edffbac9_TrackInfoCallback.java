/*
 * Called with the result of a tag read. It copies the item's title and description, plus the tags'
 * artist, album and year, into the activity's track info fields, then opens dialog 2. A null
 * TrackInfo is what TagReaderTask passes when the track can't be read, and it leaves those three
 * fields empty.
 */
package com.mivorio.dev513556.app519050;

// Shows the track info dialog once the track info has been fetched.
final class Shoutcastradio_1628599332_c7edffbac9_TrackInfoCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The title always comes from the item, never from the tags' own title field.
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // In the show task this call comes before the fields are filled; here it follows
        // updateTrackInfoViews.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Shoutcastradio_1628599332_c7edffbac9 activity;
    final AudioItem item;


    Shoutcastradio_1628599332_c7edffbac9_TrackInfoCallback(Shoutcastradio_1628599332_c7edffbac9 shoutcastradio_1628599332_c7edffbac, AudioItem audioitem)
    {
        activity = shoutcastradio_1628599332_c7edffbac;
        item = audioitem;
    }
}
