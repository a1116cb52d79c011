package com.mivorio.dev513556.app519050;

final class Radio263461ShowTrackInfoTask
  implements Runnable
{
  final Radio263461 radio;
  final AudioItem item;

  Radio263461ShowTrackInfoTask(Radio263461 radio, AudioItem paramAudioItem)
  {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same fields as the lookup callback, but with artist, album and year always blank. Here
    // resetTrackInfoState runs before the fields are set.
    radio.removeDialog(3);
    radio.hideTrackInfoProgress();
    radio.resetTrackInfoState();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    radio.prepareTrackInfoDialog();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
