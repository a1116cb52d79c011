/*
 * Copies a TrackInfo result and the AudioItem's title and description into Radio262867's fields,
 * then shows dialog 2. A null result blanks artist, album and year, and shoutcast is always empty.
 */
package com.mivorio.dev513556.app519050;

final class Radio262867TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        // refreshTrackInfoDialog runs after bindTrackInfoViews here, while
        // Radio262867ShowTrackInfoTask calls it before setting the fields.
        radio.refreshTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio262867 radio;
    final AudioItem item;

    Radio262867TrackInfoCallback(Radio262867 radio262867, AudioItem audioitem)
    {
        radio = radio262867;
        item = audioitem;
    }
}
