/*
 * Takes the result of a track lookup for one item and shows it in dialog 2. Dialog 3 is removed
 * and the progress hidden first. The title and description then come from the item, and artist,
 * album and year from the result, left empty if the result is null.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608033043_044e021a5d_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1608033043_044e021a5d outer;
    final AudioItem item;
    
    Shoutcastradio_1608033043_044e021a5d_TrackInfoCallback(Shoutcastradio_1608033043_044e021a5d shoutcastradio_1608033043_044e021a5d, AudioItem audioitem)
    {
        this.outer = shoutcastradio_1608033043_044e021a5d;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        this.outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        this.outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        // Reset runs after the fields and the flag are set, the reverse of the order in
        // ShowTrackInfoTask.
        this.outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
