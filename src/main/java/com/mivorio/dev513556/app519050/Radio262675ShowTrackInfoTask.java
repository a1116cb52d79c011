/*
 * Shows Radio262675's dialog 2 for an item with no fetched metadata, setting every field but title
 * and description to empty.
 */
package com.mivorio.dev513556.app519050;

final class Radio262675ShowTrackInfoTask
    implements Runnable
{
    final Radio262675 owner;
    final AudioItem item;
    
    Radio262675ShowTrackInfoTask(Radio262675 radio262675, AudioItem audioitem)
    {
        owner = radio262675;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // clearTrackInfo, refreshTrackInfoView and updateTrackInfoDisplay are static members of
        // Radio262675 that take the owner as their argument.
        Radio262675.clearTrackInfo(owner);
        Radio262675.refreshTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio262675.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
