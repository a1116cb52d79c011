/*
 * Runnable that fills the owner's track-info fields from the audio item alone, with the item's
 * title and description and the other fields empty. It closes dialog 3 and any open track info,
 * then shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608586742_00eebe748c_ShowDialogRunnable implements Runnable {
    
    final Shoutcastradio_1608586742_00eebe748c owner;
    
    final AudioItem item;
    
    Shoutcastradio_1608586742_00eebe748c_ShowDialogRunnable(Shoutcastradio_1608586742_00eebe748c outerInstance, AudioItem audioItem) {
        owner = outerInstance;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfo();
        owner.updatePlayButton();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The layout is refreshed from the new field values before showDialog, so the dialog never
        // shows the previous track's details.
        owner.updateTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
