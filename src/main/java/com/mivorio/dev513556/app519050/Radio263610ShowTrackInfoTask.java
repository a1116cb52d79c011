/*
 * Runnable that shows dialog 2 for one captured item with no looked-up tags, filling only its
 * title and description after clearing track state.
 */
package com.mivorio.dev513556.app519050;

final class Radio263610ShowTrackInfoTask implements Runnable {
  final /* synthetic */ Radio263610 radio;
  final /* synthetic */ AudioItem item;

  Radio263610ShowTrackInfoTask(Radio263610 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.switchToAudioScreen();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.loadTrackRating();
    // The flag is set just before showDialog(2), so it is already true when the dialog is
    // requested.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
