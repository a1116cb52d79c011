/*
 * Relays stream-info lookups for one audio item to the owning Radio251805: results go to
 * showTrackInfo, responses with the bad-HTML or unreadable error code are kept in lastBadHtml, and
 * other errors are ignored.
 */
package com.mivorio.dev513556.app519050;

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
    if ((errorCode == StreamInfoTask.ERROR_BAD_HTML) || (errorCode == StreamInfoTask.ERROR_UNREADABLE)) {
      this.owner.lastBadHtml = response;
    }
  }
}
