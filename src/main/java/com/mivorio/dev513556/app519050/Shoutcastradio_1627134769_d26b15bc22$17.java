package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1627134769_d26b15bc22$17 implements Runnable
{
    final Shoutcastradio_1627134769_d26b15bc22 this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1627134769_d26b15bc22$17(final Shoutcastradio_1627134769_d26b15bc22 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Shoutcastradio_1627134769_d26b15bc22.access$5200(this.this$0);
        Shoutcastradio_1627134769_d26b15bc22.access$5400(this.this$0);
        this.this$0.infoItemTitle = this.val$item.title;
        final Shoutcastradio_1627134769_d26b15bc22 activity = this.this$0;
        final Shoutcastradio_1627134769_d26b15bc22 target = this.this$0;
        final String empty = "";
        target.infoAlbum = empty;
        activity.infoArtist = empty;
        target.infoTitle = empty;
        final Shoutcastradio_1627134769_d26b15bc22 owner = this.this$0;
        owner.infoComment = empty;
        owner.infoItemUrl = this.val$item.url;
        Shoutcastradio_1627134769_d26b15bc22.access$5000(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
