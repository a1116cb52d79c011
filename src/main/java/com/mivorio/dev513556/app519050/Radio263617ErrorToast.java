/*
 * Runnable for a Radio263617 that removes dialog 3 and then shows the unable_to_get_track_info
 * string as a long Toast, using the activity as the Toast's context.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio263617ErrorToast implements Runnable {
final com.mivorio.dev513556.app519050.Radio263617 radio;

Radio263617ErrorToast(
final com.mivorio.dev513556.app519050.Radio263617 radio2) {
radio = radio2;
}

@Override
public final void run() {
radio.removeDialog(3);
Toast.makeText(radio, R.string.unable_to_get_track_info,
Toast.LENGTH_LONG).show();
}
}
