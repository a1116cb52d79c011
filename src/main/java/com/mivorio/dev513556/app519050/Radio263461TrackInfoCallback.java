/*
 * Shows a track lookup result for a captured AudioItem. It closes dialog 3, hides the track-info
 * progress, and takes title and description from the item and artist, album and year from the
 * result. It then prepares the dialog, marks showingTrackInfo, resets the track-info state and
 * opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263461TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio263461 radio;
  final AudioItem item;

  Radio263461TrackInfoCallback(Radio263461 radio, AudioItem paramAudioItem)
  {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.hideTrackInfoProgress();
    this.radio.trackInfoTitle = this.item.title;
    // If the lookup returned null, artist, album and year become empty strings; shoutcast is blank
    // in both cases.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    radio.prepareTrackInfoDialog();
    // Set before resetTrackInfoState and showDialog(2), which run after it.
    this.radio.showingTrackInfo = true;
    // The no-lookup task resets this state before writing any field, but here the reset comes
    // after all of them.
    radio.resetTrackInfoState();
    this.radio.showDialog(2);
  }
}
