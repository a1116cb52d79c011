package com.mivorio.dev513556.app519050;

/**
 * Passes stream info download results for a single item to its Radio251805 owner.
 */
final class TrackDownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Radio251805 owner;
  final AudioItem item;
  
  TrackDownloadListener(Radio251805 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.owner.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String response, int errorCode)
  {
    // Only error codes -3 and -1 keep the response in lastBadHtml; other failures are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.owner.lastBadHtml = response;
    }
  }
}
