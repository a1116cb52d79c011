package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263620ErrorToast implements Runnable {
	final Radio263620 owner;

    Radio263620ErrorToast(Radio263620 radio263620) {
        owner = radio263620;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind
        // it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
