/*
 * Fills the owner's track-info fields from a lookup result and opens dialog 2 after removing
 * dialog 3 and the progress indicator. Title and description always come from the audio item,
 * while artist, album and year come from the result and are blank when it is null.
 * resetTrackInfoState runs after the fields are set, just before the dialog opens.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoReceiver
  implements TrackInfoCallback
{
  final Radio251805 owner;
  final AudioItem item;
  
  TrackInfoReceiver(Radio251805 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.hideTrackInfoProgress();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.prepareTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.resetTrackInfoState();
    this.owner.showDialog(2);
  }
}
