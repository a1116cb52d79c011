package com.mivorio.dev513556.app519050;

/**
 * Shows the item's own title and description with every looked-up field blank. It runs resetTrackInfoState
 * before setting the fields, unlike the track-info callback.
 */
final class Shoutcastradio_1626513381_e6d6f5e91e_ShowTrackInfoTask implements Runnable {
    final Shoutcastradio_1626513381_e6d6f5e91e outer;
    final AudioItem item;

    Shoutcastradio_1626513381_e6d6f5e91e_ShowTrackInfoTask(Shoutcastradio_1626513381_e6d6f5e91e paramActivity, AudioItem paramSong) {
        outer = paramActivity;
        item = paramSong;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideTrackInfoProgress();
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
