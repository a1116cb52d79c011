/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3 and hides the progress,
 * and takes title and description from the item and artist, album and year from the result. It
 * then prepares the dialog, marks showingTrackInfo, resets state and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263560TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio263560 outer;
  final AudioItem item;

  Radio263560TrackInfoCallback(Radio263560 radio, AudioItem item)
  {
    outer = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.hideTrackInfoProgress();
    this.outer.trackInfoTitle = this.item.title;
    // When the lookup gives null, artist, album and year are set to empty strings.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.prepareTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    // The reset follows the field writes here, whereas the no-lookup task resets before them.
    this.outer.resetTrackInfoState();
    this.outer.showDialog(2);
  }
}
