/*
 * Applies a track lookup result for a captured AudioItem. After closing dialog 3 and clearing
 * track info, it sets title and description from the item and artist, album and year from the
 * result. It then refreshes the view, marks showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263443TrackInfoCallback implements TrackInfoCallback
{
    final Radio263443 radio;
    final AudioItem item;

    Radio263443TrackInfoCallback(Radio263443 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Both branches assign all three fields; a null result gives empty strings rather than
        // leaving the previous track's values.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        // The flags are reset after the fields here, whereas the no-lookup task resets them before
        // the fields.
        radio.resetTrackInfoFlags();
        radio.showDialog(2);
    }
}
