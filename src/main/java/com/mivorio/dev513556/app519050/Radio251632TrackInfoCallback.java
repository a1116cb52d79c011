/*
 * Fills Radio251632's track info from a lookup result for one item and shows dialog 2. Title and
 * description always come from the item; artist, album and year come from the result when it is
 * not null.
 */
package com.mivorio.dev513556.app519050;

final class Radio251632TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio251632 radio;
  final AudioItem item;

  Radio251632TrackInfoCallback(Radio251632 paramRadio251632, AudioItem paramAudioItem)
  {
    this.radio = paramRadio251632;
    this.item = paramAudioItem;
  }

  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.unregisterPlaylistContextMenu();
    this.radio.trackInfoTitle = this.item.title;
    // With a null result, artist, album and year become empty instead of keeping stale values.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.sendTrackInfoAnalytic();
    this.radio.showingTrackInfo = true;
    // The context menu is registered again only after the fields are filled and the analytic is
    // sent, whereas the no-details task re-registers it at once.
    this.radio.registerPlaylistContextMenu();
    this.radio.showDialog(2);
  }
}
