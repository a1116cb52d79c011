/*
 * Runnable that fills a Radio263617's track-info fields from one AudioItem alone and opens dialog
 * 2. Title and description come from the item, and artist, album, year and shoutcast are set to
 * empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Radio263617ShowTrackInfoTask implements Runnable {
final com.mivorio.dev513556.app519050.Radio263617 radio;
final com.mivorio.dev513556.app519050.AudioItem item;

Radio263617ShowTrackInfoTask(final com.mivorio.dev513556.app519050.Radio263617 radio2,
final com.mivorio.dev513556.app519050.AudioItem audioItem) {
radio = radio2;
item = audioItem;
}

@Override
public final void run() {
radio.removeDialog(3);
radio.resetTrackInfo();
radio.prepareTrackInfoDialog();
radio.trackInfoTitle = item.title;
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.storeLastTrackInfo();
// showingTrackInfo is set only after storeLastTrackInfo has run on the new fields, and before
// showDialog(2).
radio.showingTrackInfo = true;
radio.showDialog(2);
}

}
