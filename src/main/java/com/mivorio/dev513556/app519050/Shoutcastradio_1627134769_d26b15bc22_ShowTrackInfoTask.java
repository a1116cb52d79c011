package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627134769_d26b15bc22_ShowTrackInfoTask implements Runnable
{
    final Shoutcastradio_1627134769_d26b15bc22 this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1627134769_d26b15bc22_ShowTrackInfoTask(final Shoutcastradio_1627134769_d26b15bc22 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        final Shoutcastradio_1627134769_d26b15bc22 activity = this.this$0;
        final Shoutcastradio_1627134769_d26b15bc22 target = this.this$0;
        final String empty = "";
        target.trackInfoAlbum = empty;
        activity.trackInfoArtist = empty;
        target.trackInfoYear = empty;
        final Shoutcastradio_1627134769_d26b15bc22 owner = this.this$0;
        owner.trackInfoShoutcast = empty;
        owner.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
