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
    // Only results -3 and -1 keep the returned html in the owner's lastBadHtml; every other result
    // is ignored.
    if ((result == -3) || (result == -1))
      this.owner.lastBadHtml = html;
  }
}
