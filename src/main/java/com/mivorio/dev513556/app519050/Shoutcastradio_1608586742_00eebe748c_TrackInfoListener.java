/*
 * Callback for one audio item's track lookup. It closes dialog 3 and any open track info, and
 * fills the owner's fields from the item plus the returned artist, album and year. It then
 * refreshes the layout and play button and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608586742_00eebe748c_TrackInfoListener implements TrackInfoCallback {
    
    final Shoutcastradio_1608586742_00eebe748c owner;
    
    final AudioItem item;
    
    Shoutcastradio_1608586742_00eebe748c_TrackInfoListener(Shoutcastradio_1608586742_00eebe748c outerInstance, AudioItem audioItem) {
        owner = outerInstance;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.dismissTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null info, artist, album and year are set to empty strings so values from an
        // earlier track are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.updatePlayButton();
        owner.showDialog(2);
    }
    
}
