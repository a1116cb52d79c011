/*
 * Shows Radio251632's track info for one item when no details were looked up. It removes dialog 3,
 * re-registers the playlist context menu, fills the fields from the item, sends the analytic and
 * shows dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio251632ShowTrackInfoTask
  implements Runnable
{
  final Radio251632 radio;
  final AudioItem item;

  Radio251632ShowTrackInfoTask(Radio251632 paramRadio251632, AudioItem paramAudioItem)
  {
    this.radio = paramRadio251632;
    this.item = paramAudioItem;
  }

  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.unregisterPlaylistContextMenu();
    this.radio.registerPlaylistContextMenu();
    this.radio.trackInfoTitle = this.item.title;
    // Empty strings replace artist, album, year and shoutcast so an earlier track's values never
    // carry over.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.sendTrackInfoAnalytic();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
