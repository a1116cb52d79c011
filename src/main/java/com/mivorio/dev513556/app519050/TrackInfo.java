package com.mivorio.dev513556.app519050;

/**
 * The tags of a file or asset track, as the track info dialog shows them. A tag the file lacks is
 * an empty string.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(MP3Tagger tagger) {
		title = tagger.getTitle();
		artist = tagger.getArtist();
		album = tagger.getAlbum();
		year = tagger.getYear();
	}
}
