/*
 * Relays a StreamInfoTask outcome for one captured AudioItem to the outer radio. Success calls
 * showTrackInfo with that item; an errorCode of -3 or -1 stores the html in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev513556.app519050;

final class Radio263555DownloadListener implements StreamInfoTask.DownloadListener {
  final Radio263555 outer;
  final AudioItem item;

  Radio263555DownloadListener(Radio263555 radio, AudioItem audioItem) {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    outer.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      outer.lastBadHtml = html;
    }
  }
}
