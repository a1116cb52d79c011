/*
 * Shows Radio251733's track info for one item when no details were looked up. It removes dialog 3,
 * dismisses the active player controls dialog, resets the button label, fills the fields from the
 * item alone and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio251733ShowTrackInfoTask implements Runnable {
    private final Radio251733 activity;
    private final AudioItem item;

    Radio251733ShowTrackInfoTask(Radio251733 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissActivePlayerControlsDialog();
        this.activity.resetTrackInfoButtonLabel();
        this.activity.trackInfoTitle = this.item.title;
        // Fields the item cannot supply are emptied so an earlier track's artist, album, year or
        // shoutcast never appears.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
