/*
 * Fills the activity's track-info fields from a lookup result and then shows dialog 2. The title
 * and description always come from the AudioItem; artist, album and year come from the TrackInfo
 * when there is one, and shoutcast is always blanked.
 */
package com.mivorio.dev513556.app519050;

final class Radio263463TrackInfoCallback implements TrackInfoCallback {
	
	final Radio263463 activity;
	  private final AudioItem item;
	  
	  Radio263463TrackInfoCallback(Radio263463 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo info) {
	    Radio263463 radio = this.activity;
	    radio.removeDialog(3);
	    radio.hideTrackInfoProgress();
	    radio.trackInfoTitle = this.item.title;
	    // A null result still opens the dialog, with empty artist, album and year rather than an
	    // error.
	    if(info != null) {
	      radio.trackInfoArtist = info.artist;
	      radio.trackInfoAlbum = info.album;
	      radio.trackInfoYear = info.year;
	    } else {
	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";
	    }

	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = this.item.description;
	    radio.prepareTrackInfoDialog();
	    radio.showingTrackInfo = true;
	    // Here resetTrackInfoState runs after the fields are set, whereas Radio263463ShowInfoTask
	    // calls it before setting them.
	    radio.resetTrackInfoState();
	    radio.showDialog(2);
	  }
}
