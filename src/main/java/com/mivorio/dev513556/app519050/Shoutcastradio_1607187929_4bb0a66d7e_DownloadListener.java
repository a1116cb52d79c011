/*
 * Passes the StreamInfo fetched for one AudioItem to the activity's showTrackInfo along with that
 * item. Failures with any code other than -3 or -1 have no effect on the activity.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607187929_4bb0a66d7e_DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Shoutcastradio_1607187929_4bb0a66d7e activity;
  final AudioItem item;

  Shoutcastradio_1607187929_4bb0a66d7e_DownloadListener(Shoutcastradio_1607187929_4bb0a66d7e activity, AudioItem item)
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
    // keep the response body for the failure codes -3 and -1
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
