/*
 * Bridges a stream info download for one item to the activity. Results go to showTrackInfo
 * together with the item, and on response code -3 or -1 the HTML is saved in lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607942833_fde8b5a95c_DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Shoutcastradio_1607942833_fde8b5a95c outer;
  final AudioItem item;

  Shoutcastradio_1607942833_fde8b5a95c_DownloadListener(Shoutcastradio_1607942833_fde8b5a95c activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.outer.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int responseCode)
  {
    if ((responseCode == -3) || (responseCode == -1))
      this.outer.lastBadHtml = html;
  }
}
