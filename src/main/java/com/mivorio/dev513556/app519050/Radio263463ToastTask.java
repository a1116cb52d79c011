/*
 * Removes dialog 3 on the given activity and shows a long Toast with the unable_to_get_track_info
 * message; it must run on a thread with a Looper, such as the UI thread.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263463ToastTask implements Runnable {
	
	final Radio263463 activity;
	  
	  Radio263463ToastTask(Radio263463 activity) {
	    this.activity = activity;
	  }

	  @Override
	  public final void run() {
	    Radio263463 radio = this.activity;
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }

}
