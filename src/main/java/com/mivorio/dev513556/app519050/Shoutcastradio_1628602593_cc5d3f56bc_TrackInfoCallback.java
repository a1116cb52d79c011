/*
 * TrackInfoCallback that puts the item's title and description, plus the tags' artist, album and
 * year, into the activity's info fields, then opens dialog 2. A null ti, given when the file could
 * not be read, empties those three tag fields.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628602593_cc5d3f56bc_TrackInfoCallback
    implements TrackInfoCallback {
    final Shoutcastradio_1628602593_cc5d3f56bc outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.infoTitle = item.title;
        if(ti != null)
        {
            outer.infoArtist = ti.artist;
            outer.infoAlbum = ti.album;
            outer.infoYear = ti.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.fillTrackInfo();
        outer.showingTrackInfo = true;
        // resetTrackInfoState runs after the fields are filled and showingTrackInfo is set, not
        // before as in the show task.
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }

    Shoutcastradio_1628602593_cc5d3f56bc_TrackInfoCallback(Shoutcastradio_1628602593_cc5d3f56bc outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }
}
