package com.mivorio.dev513556.app519050;

/**
 * Fills the track-info fields for one item and then shows dialog 2, after dialog 3 has been
 * removed.
 */
final class Radio263560TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio263560 this$0;
  final AudioItem val$item;

  Radio263560TrackInfoCallback(Radio263560 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.hideTrackInfoProgress();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still shows the dialog. Artist, album and year are blanked instead of keeping
    // values from an earlier item.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.resetTrackInfoState();
    this.this$0.showDialog(2);
  }
}
