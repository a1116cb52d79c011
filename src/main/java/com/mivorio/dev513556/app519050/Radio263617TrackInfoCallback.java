/*
 * Receives the tags read for one AudioItem and shows them in a Radio263617's dialog 2, after
 * removing dialog 3. Title and description come from the item, and artist, album and year come
 * from the TrackInfo.
 */
package com.mivorio.dev513556.app519050;

final class Radio263617TrackInfoCallback
implements com.mivorio.dev513556.app519050.TrackInfoCallback {
final com.mivorio.dev513556.app519050.Radio263617 radio;
final com.mivorio.dev513556.app519050.AudioItem item;

Radio263617TrackInfoCallback(final com.mivorio.dev513556.app519050.Radio263617 radio2,
final com.mivorio.dev513556.app519050.AudioItem audioItem) {
radio = radio2;
item = audioItem;
}

@Override
public final void onTrackInfo(final TrackInfo tags) {
radio.removeDialog(3);
radio.resetTrackInfo();
radio.trackInfoTitle = item.title;
// A null TrackInfo sets artist, album and year to empty strings rather than keeping the previous
// track's values.
if (tags != null) {
radio.trackInfoArtist = tags.artist;
radio.trackInfoAlbum = tags.album;
radio.trackInfoYear = tags.year;
} else {
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
}
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.storeLastTrackInfo();
radio.showingTrackInfo = true;
// Unlike Radio263617ShowTrackInfoTask, this path calls prepareTrackInfoDialog after the fields are
// stored, just before showDialog(2).
radio.prepareTrackInfoDialog();
radio.showDialog(2);
}

}
