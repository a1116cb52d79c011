/*
 * Handles the end of a track info request for one audio item: removes dialog 3, hides the
 * progress, copies title and description from the item and artist, album and year from the result,
 * and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628596383_e840b7e8a4_TrackInfoCallback implements TrackInfoCallback
{
    final Shoutcastradio_1628596383_e840b7e8a4 outer;
    final AudioItem item;

    Shoutcastradio_1628596383_e840b7e8a4_TrackInfoCallback(Shoutcastradio_1628596383_e840b7e8a4 shoutcastradio_1628596383_e840b7e8a4, AudioItem audioitem)
    {
        outer = shoutcastradio_1628596383_e840b7e8a4;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        // On a null result artist, album and year are set to empty strings so the dialog still
        // opens.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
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
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
