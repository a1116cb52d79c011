package com.mivorio.dev513556.app519050;

/**
 * Fills the track info fields for the captured item and opens dialog 2 in place of dialog 3.
 */
final class Shoutcastradio_1607614719_f590986c64_TrackInfoCallback
        implements TrackInfoCallback {
    final Shoutcastradio_1607614719_f590986c64 this$0;
    final AudioItem val$item;

    Shoutcastradio_1607614719_f590986c64_TrackInfoCallback(Shoutcastradio_1607614719_f590986c64 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Title and description always come from the item, never from trackInfo.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoShowing = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
