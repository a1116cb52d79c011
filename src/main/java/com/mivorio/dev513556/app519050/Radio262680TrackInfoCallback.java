package com.mivorio.dev513556.app519050;

final class Radio262680TrackInfoCallback implements TrackInfoCallback {

    final Radio262680 this$0;
    final AudioItem item;

    Radio262680TrackInfoCallback(Radio262680 radio262680, AudioItem audioitem) {
        this$0 = radio262680;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked, while title and description
        // still come from the item.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // All fields are filled before refreshing, so the dialog shown next has the new values.
        this$0.refreshTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.dismissTrackInfoProgress();
        this$0.showDialog(2);
    }
}
