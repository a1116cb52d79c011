/*
 * Delivers a StreamInfoTask outcome for one captured AudioItem to the outer radio. Success calls
 * showTrackInfo with that item; an error code of -3 or -1 stores the message in lastBadHtml, and
 * other codes are dropped.
 */
package com.mivorio.dev513556.app519050;

final class Radio263540DownloadListener implements StreamInfoTask.DownloadListener {
    final Radio263540 outer;
    final AudioItem item;

    Radio263540DownloadListener(Radio263540 radio, AudioItem audioItem) {
      outer = radio;
      item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
      this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
      if ((code == -3) || (code == -1))
        this.outer.lastBadHtml = message;
    }
  }
