/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left as empty strings, then swaps the progress dialog for the track-info dialog.
 */
package com.mivorio.dev513556.app519050;

final class EmptyTrackInfoRunnable
        implements Runnable
{
    final Radio262677 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio262677 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Radio262677.DIALOG_GETTING_TRACK_INFO);
        owner.hideTrackInfoProgress();
        // Unlike the loaded-info callback, the state reset here runs before the fields are
        // assigned.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        // The flag is set after the fields are filled, just before the track info dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Radio262677.DIALOG_TRACK_INFO);
    }
}
