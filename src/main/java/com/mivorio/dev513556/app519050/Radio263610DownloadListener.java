/*
 * Relays a StreamInfoTask outcome for one captured AudioItem to the radio. Success calls
 * showTrackInfo with that item; an error whose reason is -3 or -1 keeps its html in
 * radio.lastHtml, and other reasons change nothing.
 */
package com.mivorio.dev513556.app519050;

final class Radio263610DownloadListener implements StreamInfoTask.DownloadListener {
  final /* synthetic */ Radio263610 radio;
  final /* synthetic */ AudioItem item;

  Radio263610DownloadListener(Radio263610 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int reason) {
    if (reason == -3 || reason == -1) {
      radio.lastHtml = html;
    }
  }
}
