/*
 * Completes a track lookup for one item. It removes dialog 3, clears the loading state, fills the
 * activity's fields from the item and the result, updates the views and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607943263_8b20a4e8f7_TrackInfoCallback implements TrackInfoCallback
{

    Shoutcastradio_1607943263_8b20a4e8f7_TrackInfoCallback(Shoutcastradio_1607943263_8b20a4e8f7 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideLoadingState();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result leaves artist, album and year empty; the title still comes from the
            // item.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        // prepareTrackDialog runs after the fields here, but before them in ShowTrackInfoTask.
        outer.prepareTrackDialog();
        outer.showDialog(2);
    }

    final Shoutcastradio_1607943263_8b20a4e8f7 outer;
    final AudioItem item;
}
