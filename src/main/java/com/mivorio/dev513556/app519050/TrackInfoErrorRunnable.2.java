package com.mivorio.dev513556.app519050;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio262678 radio;
  
    TrackInfoErrorRunnable(Radio262678 radio) {
    	this.radio = radio;
    }
    
    @Override
    public final void run() {
    	//Remove the 'loading track info' dialog
    	radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
