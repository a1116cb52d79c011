/*
 * Fills the activity's info fields for one item once a track lookup finishes, then shows dialog 2.
 * The title and description always come from the item; a null result leaves artist, album and year
 * as empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607614382_1ebd4841ca_TrackInfoCallback implements TrackInfoCallback
{
    final Shoutcastradio_1607614382_1ebd4841ca outer;
    final AudioItem item;

    Shoutcastradio_1607614382_1ebd4841ca_TrackInfoCallback(Shoutcastradio_1607614382_1ebd4841ca shoutcastradio_1607614382_1ebd4841ca,
            AudioItem item)
    {
        outer = shoutcastradio_1607614382_1ebd4841ca;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.infoTitle = item.title;
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The Shoutcast field is cleared in both cases, so an earlier stream's value does not
        // carry over.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
