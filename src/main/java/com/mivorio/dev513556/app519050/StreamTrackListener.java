/*
 * Passes a StreamInfoTask result for one AudioItem back to the owner: stream info goes to
 * loadTrackInfo, and some errors keep the raw HTML.
 */
package com.mivorio.dev513556.app519050;

final class StreamTrackListener
  implements StreamInfoTask.DownloadListener
{
  final Shoutcastradio_1628596567_361f44350b owner;
  final AudioItem item;

  StreamTrackListener(Shoutcastradio_1628596567_361f44350b owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.owner.loadTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int result)
  {
    // Only ERROR_BAD_HTML and ERROR_UNREADABLE store the html in lastBadHtml; any other error code
    // has no effect.
    if ((result == StreamInfoTask.ERROR_BAD_HTML) || (result == StreamInfoTask.ERROR_UNREADABLE))
      this.owner.lastBadHtml = html;
  }
}
