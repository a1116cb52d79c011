/*
 * Relays a StreamInfoTask outcome for one captured AudioItem to the outer radio. Success calls
 * showTrackInfo with that item; an errorCode of -3 or -1 stores the html in lastBadHtml, and
 * anything else is ignored.
 */
package com.mivorio.dev513556.app519050;

final class Radio263560DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Radio263560 outer;
  final AudioItem item;

  Radio263560DownloadListener(Radio263560 radio, AudioItem item)
  {
    outer = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.outer.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.outer.showTrackInfo(this.item, streamInfo);
  }
}
