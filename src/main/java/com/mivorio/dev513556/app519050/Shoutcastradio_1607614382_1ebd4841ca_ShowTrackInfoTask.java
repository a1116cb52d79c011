/*
 * Runnable that opens dialog 2 for one captured item without fetched track info. It removes dialog
 * 3, hides the progress and resets the state, fills title and description from the item, and
 * blanks the other fields.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607614382_1ebd4841ca_ShowTrackInfoTask implements Runnable
{
    final Shoutcastradio_1607614382_1ebd4841ca outer;
    final AudioItem item;

    Shoutcastradio_1607614382_1ebd4841ca_ShowTrackInfoTask(Shoutcastradio_1607614382_1ebd4841ca shoutcastradio_1607614382_1ebd4841ca,
            AudioItem item)
    {
        outer = shoutcastradio_1607614382_1ebd4841ca;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
        outer.resetTrackInfoState();
        outer.infoTitle = item.title;
        // Empty strings rather than null, so values from an earlier item do not remain in these
        // fields.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
