/*
 * Runnable that shows dialog 2 for one item with no looked-up data. It closes dialog 3, runs the
 * two reset steps, and fills the outer activity's fields from the item's title and description,
 * leaving the rest blank. It then sets the flag and shows the dialog.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627134769_d26b15bc22_ShowTrackInfoTask implements Runnable
{
    final Shoutcastradio_1627134769_d26b15bc22 outer;
    final AudioItem item;
    
    Shoutcastradio_1627134769_d26b15bc22_ShowTrackInfoTask(final Shoutcastradio_1627134769_d26b15bc22 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideTrackInfoProgress();
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // All three locals alias this.outer, so every assignment below writes to the same
        // activity, and the order of the blanking steps has no effect.
        final Shoutcastradio_1627134769_d26b15bc22 activity = this.outer;
        final Shoutcastradio_1627134769_d26b15bc22 target = this.outer;
        final String empty = "";
        target.trackInfoAlbum = empty;
        activity.trackInfoArtist = empty;
        target.trackInfoYear = empty;
        final Shoutcastradio_1627134769_d26b15bc22 owner = this.outer;
        owner.trackInfoShoutcast = empty;
        owner.trackInfoDescription = this.item.description;
        this.outer.prepareTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
