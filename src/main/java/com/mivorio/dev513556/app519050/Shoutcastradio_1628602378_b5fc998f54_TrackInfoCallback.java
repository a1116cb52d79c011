/*
 * TrackInfoCallback that fills the activity's track info fields for one item and opens dialog 2.
 * The title and description always come from the item. Artist, album and year come from the tags,
 * or are empty strings when trackinfo is null after a failed read.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628602378_b5fc998f54_TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.hideTrackInfoProgress();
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
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        // resetTrackInfoState runs here after showingTrackInfo is set, while the show task calls
        // it before filling any field. Keep both orders in mind when changing either.
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }

    final Shoutcastradio_1628602378_b5fc998f54 activity;
    final AudioItem item;

    Shoutcastradio_1628602378_b5fc998f54_TrackInfoCallback(Shoutcastradio_1628602378_b5fc998f54 shoutcastradio_1628602378_b5fc998f, AudioItem audioitem)
    {
        activity = shoutcastradio_1628602378_b5fc998f;
        item = audioitem;
    }
}
