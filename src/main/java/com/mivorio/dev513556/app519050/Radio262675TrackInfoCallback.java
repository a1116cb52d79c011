/*
 * Fills Radio262675's track info fields from a TrackInfo result and the AudioItem, then shows
 * dialog 2. A null TrackInfo leaves artist, album and year empty, and shoutcast is always blank.
 */
package com.mivorio.dev513556.app519050;

final class Radio262675TrackInfoCallback
    implements TrackInfoCallback
{
    final Radio262675 owner;
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio262675.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio262675.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        // refreshTrackInfoView runs here after the fields are filled, but
        // Radio262675ShowTrackInfoTask calls it before them.
        Radio262675.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
    
    /**
     * item is final and set in the constructor, which completes before onTrackInfo can be called
     * on the instance.
     */
    final AudioItem item;
    
    Radio262675TrackInfoCallback(Radio262675 radio262675, AudioItem audioitem)
    {
        owner = radio262675;
        item = audioitem;
    }
}
