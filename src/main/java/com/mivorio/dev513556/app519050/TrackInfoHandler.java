/*
 * Shows a TrackInfo lookup result for one AudioItem in the owner's track-info dialog, taking title
 * and description from the item and artist, album and year from the result.
 */
package com.mivorio.dev513556.app519050;

final class TrackInfoHandler
  implements TrackInfoCallback
{
  final Shoutcastradio_1628596567_361f44350b owner;
  final AudioItem item;

  TrackInfoHandler(Shoutcastradio_1628596567_361f44350b owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.hideTrackInfoProgress();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked rather than left
    // over from a previous track.
    if (info != null) {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // All fields are set before prepareTrackInfoDialog and showDialog(2), so the dialog is built
    // from this track's values.
    this.owner.prepareTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.resetTrackInfoState();
    this.owner.showDialog(2);
  }
}
