package com.mivorio.dev513556.app519050;

/**
 * Shows track info built only from the item, with the tag fields blanked.
 */
final class Shoutcastradio_1628596383_e840b7e8a4_ShowTrackInfoTask
    implements Runnable
{

    final Shoutcastradio_1628596383_e840b7e8a4 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.resetTrackInfoState();
        // Every field is set before showDialog(2), so the dialog gets this item's values.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Shoutcastradio_1628596383_e840b7e8a4_ShowTrackInfoTask(Shoutcastradio_1628596383_e840b7e8a4 shoutcastradio_1628596383_e840b7e8a4, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1628596383_e840b7e8a4;
        val$item = audioitem;
    }
}
