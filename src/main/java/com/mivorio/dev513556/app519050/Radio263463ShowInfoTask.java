/*
 * Fills the activity's track-info fields from an AudioItem alone, taking its title and description
 * and blanking artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263463ShowInfoTask implements Runnable {
	
	final Radio263463 activity;
	  private final AudioItem item;
	  
	  Radio263463ShowInfoTask(Radio263463 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }

	  @Override
	  public final void run() {
	    Radio263463 radio = this.activity;
	    radio.removeDialog(3);
	    radio.hideTrackInfoProgress();
	    radio.resetTrackInfoState();
	    radio.trackInfoTitle = this.item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = this.item.description;
	    radio.prepareTrackInfoDialog();
	    // Set before showDialog so the activity already treats the info as showing when the dialog
	    // is created.
	    radio.showingTrackInfo = true;
	    radio.showDialog(2);
	  }
}
