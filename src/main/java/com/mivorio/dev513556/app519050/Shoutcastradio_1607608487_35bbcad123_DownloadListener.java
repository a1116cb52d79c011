/*
 * Listener for a StreamInfoTask run for one AudioItem on behalf of the activity. onStreamInfo
 * hands the result and the item to showTrackInfo, and onError stores paramString in lastBadHtml
 * only when paramInt is -3 or -1.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607608487_35bbcad123_DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Shoutcastradio_1607608487_35bbcad123 activity;
  final AudioItem item;

  Shoutcastradio_1607608487_35bbcad123_DownloadListener(Shoutcastradio_1607608487_35bbcad123 paramShoutcastradio_1607608487_35bbcad, AudioItem paramAudioItem)
  {
    this.activity = paramShoutcastradio_1607608487_35bbcad;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // For any other code the call does nothing, so lastBadHtml keeps its earlier value.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    this.activity.showTrackInfo(this.item, paramStreamInfo);
  }
}
