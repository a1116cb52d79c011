/*
 * Runnable that closes dialog 3, clears the radio's track info and resets its flags. It then sets
 * title and description from the captured item, blanks artist, album, year and shoutcast,
 * refreshes the view, marks showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev513556.app519050;

final class Radio263443ShowTrackInfoTask implements Runnable
{
    final Radio263443 radio;
    final AudioItem item;

    Radio263443ShowTrackInfoTask(Radio263443 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.resetTrackInfoFlags();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
