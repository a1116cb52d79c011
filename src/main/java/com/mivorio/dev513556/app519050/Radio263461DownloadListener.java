/*
 * Stream-info listener bound to one radio and one item: a successful lookup passes the result,
 * together with that item, to showTrackInfo.
 */
package com.mivorio.dev513556.app519050;

final class Radio263461DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Radio263461 radio;
  final AudioItem item;

  Radio263461DownloadListener(Radio263461 radio, AudioItem paramAudioItem)
  {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // The item shown is the one fixed at construction, not one taken from the result.
    radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
      // Only codes -3 and -1 keep the html in lastBadHtml. Other codes are ignored.
      if (errorCode == -3 || errorCode == -1)
          radio.lastBadHtml = html;
  }
}
