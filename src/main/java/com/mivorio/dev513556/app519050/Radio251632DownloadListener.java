/*
 * Passes the outcome of a StreamInfoTask for one track to Radio251632. Stream info goes to
 * showTrackInfo along with the track, and errors with certain codes keep the response text for
 * later use by the radio.
 */
package com.mivorio.dev513556.app519050;

final class Radio251632DownloadListener implements StreamInfoTask.DownloadListener
{
  final Radio251632 radio;
  final AudioItem item;

  Radio251632DownloadListener(Radio251632 paramRadio251632, AudioItem paramAudioItem)
  {
    this.radio = paramRadio251632;
    this.item = paramAudioItem;
  }

  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    this.radio.showTrackInfo(this.item, paramStreamInfo);
  }

  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the response in lastBadHtml; any other code leaves it as it was.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
