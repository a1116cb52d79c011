/*
 * Passes a stream-info download result for one audio item to the owning activity, and on certain
 * errors keeps the returned HTML on that activity.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628591633_1eef782af1_DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Shoutcastradio_1628591633_1eef782af1 activity;
  final AudioItem item;

  Shoutcastradio_1628591633_1eef782af1_DownloadListener(Shoutcastradio_1628591633_1eef782af1 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.activity.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
