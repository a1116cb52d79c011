/*
 * Puts the tags read for one AudioItem into a Radio263620's track-info fields and opens dialog 2
 * after removing dialog 3. Title and description always come from the item, and artist, album and
 * year come from the TrackInfo.
 */
package com.mivorio.dev513556.app519050;

final class Radio263620TrackInfoCallback implements TrackInfoCallback {
	final Radio263620 owner;
    final AudioItem item;

    Radio263620TrackInfoCallback(Radio263620 paramRadio263620, AudioItem paramAudioItem) {
    	owner = paramRadio263620;
    	item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // When no TrackInfo arrives, the three tag fields become empty strings, so nothing from an
        // earlier track is shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        // resetTrackInfoState runs here after the fields are set, whereas
        // Radio263620ShowTrackInfoTask calls it before setting them.
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
