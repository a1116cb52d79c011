/*
 * Shows track info dialog 2 using only the item's own title and description. It first removes
 * dialog 3, stops stream-info updates and starts ignoring playback errors.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoFallbackTask implements Runnable {
    final  Shoutcastradio_1628599109_4ded5d99dd outer;
    final AudioItem item;
    
    TrackInfoFallbackTask(
    	Shoutcastradio_1628599109_4ded5d99dd radio,
    	AudioItem _item
    ) {
        super();
        this.outer = radio;
		this.item = _item;
    }
    
    @Override
    public final void run() {
        final Shoutcastradio_1628599109_4ded5d99dd radio = this.outer;
        radio.removeDialog(3);
        radio.stopUpdatingStreamInfo();
        radio.startIgnorePlaybackErrors();
        // Artist, album, year and shoutcast are cleared so values from an earlier item do not
        // show; the fields must be set before showDialog(2) reads them.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.startUpdatingTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
