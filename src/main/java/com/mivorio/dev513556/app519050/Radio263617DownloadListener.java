/*
 * Relays the outcome of a StreamInfoTask for one AudioItem back to a Radio263617. A result goes to
 * showTrackInfo along with the item. The string passed with failure code -3 or -1 is kept in
 * lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Radio263617DownloadListener
implements com.mivorio.dev513556.app519050.StreamInfoTask.DownloadListener {
final com.mivorio.dev513556.app519050.Radio263617 radio;
final com.mivorio.dev513556.app519050.AudioItem item;

Radio263617DownloadListener(final com.mivorio.dev513556.app519050.Radio263617 radio2,
final com.mivorio.dev513556.app519050.AudioItem audioItem) {
radio = radio2;
item = audioItem;
}

@Override
public final void onStreamInfo(
final com.mivorio.dev513556.app519050.StreamInfo result) {
radio.showTrackInfo(item, result);
}

@Override
public final void onError(final String html,
final int errorCode) {
// Any other code leaves lastBadHtml unchanged, so it still holds the string from the last -3 or -1
// failure.
if (errorCode == -3 || errorCode == -1) {
radio.lastBadHtml = html;
}
}

}
