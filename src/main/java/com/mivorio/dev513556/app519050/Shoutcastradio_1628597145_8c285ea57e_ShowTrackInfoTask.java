/*
 * Opens dialog 2 for an audio item using only its title and description, after removing dialog 3
 * and hiding the progress; artist, album, year and the shoutcast field are emptied.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628597145_8c285ea57e_ShowTrackInfoTask
    implements Runnable
{

    final Shoutcastradio_1628597145_8c285ea57e outer;
    final AudioItem item;

    Shoutcastradio_1628597145_8c285ea57e_ShowTrackInfoTask(Shoutcastradio_1628597145_8c285ea57e activity,
            AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        // Reset comes before the fields are set, unlike TrackInfoCallback, which resets last.
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
