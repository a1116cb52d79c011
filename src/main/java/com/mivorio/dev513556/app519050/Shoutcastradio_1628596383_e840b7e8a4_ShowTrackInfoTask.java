/*
 * Shows dialog 2 for an audio item with no fetched track info: the title and description come from
 * the item and the other fields are emptied.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628596383_e840b7e8a4_ShowTrackInfoTask
    implements Runnable
{

    final Shoutcastradio_1628596383_e840b7e8a4 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        // Reset runs before the fields are set here; TrackInfoCallback calls it after them.
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs once every field holds this item's values.
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Shoutcastradio_1628596383_e840b7e8a4_ShowTrackInfoTask(Shoutcastradio_1628596383_e840b7e8a4 shoutcastradio_1628596383_e840b7e8a4, AudioItem audioitem)
    {
        outer = shoutcastradio_1628596383_e840b7e8a4;
        item = audioitem;
    }
}
