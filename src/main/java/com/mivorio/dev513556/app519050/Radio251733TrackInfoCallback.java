/*
 * Shows Radio251733's track info from a lookup result for one item. It removes dialog 3 and the
 * player controls dialog, fills the fields, updates the view, resets the button label and shows
 * dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio251733TrackInfoCallback implements TrackInfoCallback {
    private final Radio251733 activity;
    private final AudioItem item;

    Radio251733TrackInfoCallback(Radio251733 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.dismissActivePlayerControlsDialog();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty instead of the previous track's
        // values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        // The button label is reset here after the fields are filled, the reverse of the order in
        // the no-details task.
        this.activity.resetTrackInfoButtonLabel();
        this.activity.showDialog(2);
    }
}
