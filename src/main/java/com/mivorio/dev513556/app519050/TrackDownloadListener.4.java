package com.mivorio.dev513556.app519050;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
   final Radio263442 radio;
   final AudioItem item;

   TrackDownloadListener(Radio263442 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      Radio263442.access$3100(radio, item, info);
   }

   @Override
   public final void onError(String html, int errorId) {
      // Only error ids -3 and -1 keep the returned HTML in lastBadHtml. Other errors are dropped
      // here.
      if (errorId == -3 || errorId == -1) {
         radio.lastBadHtml = html;
      }
   }
}
