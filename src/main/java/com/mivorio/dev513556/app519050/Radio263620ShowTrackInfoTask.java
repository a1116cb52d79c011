/*
 * Runnable that shows dialog 2 for a Radio263620 using only the AudioItem's title and description,
 * with artist, album, year and shoutcast blanked. It removes dialog 3 and calls clearTrackInfo and
 * resetTrackInfoState before writing the fields, then calls updateTrackInfoDisplay after.
 */
package com.mivorio.dev513556.app519050;

final class Radio263620ShowTrackInfoTask implements Runnable {
    final Radio263620 owner;
    final AudioItem item;

    Radio263620ShowTrackInfoTask(Radio263620 radio263620, AudioItem item) {
    	owner = radio263620;
    	this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
