/*
 * Fills the outer Shoutcastradio_1628599109_4ded5d99dd's track info fields from a TrackInfo result
 * plus the item's title and description, then replaces dialog 3 with dialog 2. It stops
 * stream-info updates, starts track-info updates and ignores playback errors, as
 * TrackInfoFallbackTask does.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final  Shoutcastradio_1628599109_4ded5d99dd outer;
    final AudioItem item;
    
    TrackInfoLoadedCallback(
    	Shoutcastradio_1628599109_4ded5d99dd radio,
    	AudioItem _item
    ) {
        super();
        this.outer = radio;
		this.item = _item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        final Shoutcastradio_1628599109_4ded5d99dd radio = this.outer;
        radio.removeDialog(3);
        radio.stopUpdatingStreamInfo();
        radio.trackInfoTitle = item.title;
        // A null result falls back to empty strings, which matches the fallback task, so the
        // dialog never reads null fields from this path.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.startUpdatingTrackInfo();
        radio.showingTrackInfo = true;
        radio.startIgnorePlaybackErrors();
        radio.showDialog(2);
    }
}
