/*
 * TrackInfoCallback that copies the item's title and description, plus the tags' artist, album and
 * year, into the activity's track info fields and opens dialog 2. When trackInfo is null, as after
 * a failed read, those three fields become empty strings.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628604320_640a567350_TrackInfoCallback implements com.mivorio.dev513556.app519050.TrackInfoCallback {
  final Shoutcastradio_1628604320_640a567350 outer;
  final com.mivorio.dev513556.app519050.AudioItem item;

  Shoutcastradio_1628604320_640a567350_TrackInfoCallback(Shoutcastradio_1628604320_640a567350 outer, com.mivorio.dev513556.app519050.AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(com.mivorio.dev513556.app519050.TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.hideTrackInfoProgress();
    outer.trackInfoTitle = item.title;
    if (null != trackInfo) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is always emptied for a tag read, whatever the tags held.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.prepareTrackInfoDialog();
    outer.showingTrackInfo = true;
    // resetTrackInfoState is called after the fields are filled and showingTrackInfo is set, just
    // before the dialog is shown.
    outer.resetTrackInfoState();
    outer.showDialog(2);
  }
}
