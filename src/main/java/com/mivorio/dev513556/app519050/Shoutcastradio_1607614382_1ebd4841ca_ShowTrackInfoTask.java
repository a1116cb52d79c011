package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607614382_1ebd4841ca_ShowTrackInfoTask implements Runnable
{
    final Shoutcastradio_1607614382_1ebd4841ca this$0;
    final AudioItem val$item;

    Shoutcastradio_1607614382_1ebd4841ca_ShowTrackInfoTask(Shoutcastradio_1607614382_1ebd4841ca shoutcastradio_1607614382_1ebd4841ca,
            AudioItem item)
    {
        this$0 = shoutcastradio_1607614382_1ebd4841ca;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.resetTrackInfoState();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
