package com.mivorio.dev513556.app519050;

final class Radio263461$16
  implements TrackInfoCallback
{
  final Radio263461 radio;
  final AudioItem item;

  Radio263461$16(Radio263461 radio, AudioItem paramAudioItem)
  {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    Radio263461.access$5200(radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no track info, these fields are blanked so values from an earlier track don't carry
      // over.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio263461.access$5000(radio);
    // Set before access$5400 and showDialog(2), which run after it.
    this.radio.showingTrackInfo = true;
    Radio263461.access$5400(radio);
    this.radio.showDialog(2);
  }
}
