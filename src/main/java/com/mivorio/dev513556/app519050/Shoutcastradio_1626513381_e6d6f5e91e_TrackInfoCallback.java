package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1626513381_e6d6f5e91e_TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1626513381_e6d6f5e91e this$0;
    final AudioItem val$item;

    Shoutcastradio_1626513381_e6d6f5e91e_TrackInfoCallback(Shoutcastradio_1626513381_e6d6f5e91e paramActivity, AudioItem paramSong) {
        this$0 = paramActivity;
        val$item = paramSong;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Removes dialog 3, fills the activity's track-info fields and shows dialog 2. A null
        // result still shows the dialog, with artist, album and year blank.
        this$0.removeDialog(3);
        this$0.hideTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
        if (paramTrackInfo != null) {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared. Title and description come from the item, not from the lookup.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoState();
        this$0.showDialog(2);
    }
}
