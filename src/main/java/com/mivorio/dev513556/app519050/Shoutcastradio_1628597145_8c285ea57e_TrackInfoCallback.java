/*
 * Receives the track info for one audio item, removes dialog 3 and the progress, fills the title
 * and description from the item and artist, album and year from the result, and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628597145_8c285ea57e_TrackInfoCallback
    implements TrackInfoCallback
{

    final Shoutcastradio_1628597145_8c285ea57e outer;
    final AudioItem item;

    Shoutcastradio_1628597145_8c285ea57e_TrackInfoCallback(Shoutcastradio_1628597145_8c285ea57e activity,
            AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        // A null result empties artist, album and year instead.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        // Runs after showingTrackInfo is set.
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
