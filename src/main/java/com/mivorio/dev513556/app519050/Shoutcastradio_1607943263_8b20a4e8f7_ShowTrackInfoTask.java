/*
 * Runnable that removes dialog 3, clears the loading state and prepares the track dialog. It then
 * fills the track info fields from the item, with empty artist, album, year and Shoutcast values,
 * and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607943263_8b20a4e8f7_ShowTrackInfoTask
    implements Runnable
{

    Shoutcastradio_1607943263_8b20a4e8f7_ShowTrackInfoTask(Shoutcastradio_1607943263_8b20a4e8f7 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideLoadingState();
        outer.prepareTrackDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The views are updated only after every field is assigned.
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Shoutcastradio_1607943263_8b20a4e8f7 outer;
    final AudioItem item;
}
