package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Radio263607 radio) {
		this.radio = radio;
	}
	    /**
	     * Closes dialog 3 and shows a long toast in its place.
	     */
	    @Override
	    public final void run() {
	        radio.removeDialog(3);
	        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	            .show();
	    }
	
	private final Radio263607 radio;
	}
