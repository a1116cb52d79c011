/*
 * Forwards one captured item's StreamInfoTask result to the outer screen's showTrackInfo. On
 * failure, StreamInfoTask calls onError first and then onStreamInfo with StreamInfo.empty(), so
 * lastBadHtml is already set when showTrackInfo runs.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628604320_640a567350_DownloadListener implements StreamInfoTask.DownloadListener {
  final Shoutcastradio_1628604320_640a567350 outer;
  final com.mivorio.dev513556.app519050.AudioItem item;

  Shoutcastradio_1628604320_640a567350_DownloadListener(Shoutcastradio_1628604320_640a567350 outer, com.mivorio.dev513556.app519050.AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(com.mivorio.dev513556.app519050.StreamInfo info) {
    outer.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int reason) {
    // Only reasons -3 and -1 record the HTML; every other error is ignored.
    if (reason == -3 || reason == -1) {
      // HTTP status codes from the server fall through here and leave lastBadHtml unchanged.
      outer.lastBadHtml = html;
    }
  }
}
