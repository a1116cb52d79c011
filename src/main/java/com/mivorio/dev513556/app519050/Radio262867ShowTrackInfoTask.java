/*
 * Shows Radio262867's dialog 2 for an item with no fetched metadata. resetTrackInfoState and
 * refreshTrackInfoDialog run first, then the fields are set from the item and bindTrackInfoViews
 * runs.
 */
package com.mivorio.dev513556.app519050;

final class Radio262867ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.refreshTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    /**
     * These final fields are declared after run() but assigned in the constructor, before run can
     * be called.
     */
    final Radio262867 radio;
    final AudioItem item;

    Radio262867ShowTrackInfoTask(Radio262867 radio262867, AudioItem audioitem)
    {
        radio = radio262867;
        item = audioitem;
    }
}
