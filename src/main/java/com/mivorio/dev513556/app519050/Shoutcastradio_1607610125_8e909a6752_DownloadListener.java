/*
 * Passes downloaded stream info, paired with its item, to the activity's setTrackInfo.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607610125_8e909a6752_DownloadListener implements StreamInfoTask.DownloadListener {
  final Shoutcastradio_1607610125_8e909a6752 outer;
  final AudioItem item;

  Shoutcastradio_1607610125_8e909a6752_DownloadListener(Shoutcastradio_1607610125_8e909a6752 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message in lastBadHtml; any other code leaves the earlier
    // value.
    if ((code == -3) || (code == -1))
      outer.lastBadHtml = message;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    outer.setTrackInfo(item, streamInfo);
  }
}
