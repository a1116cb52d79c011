package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1627134769_d26b15bc22_ErrorToast implements Runnable
{
    final Shoutcastradio_1627134769_d26b15bc22 this$0;
    
    Shoutcastradio_1627134769_d26b15bc22_ErrorToast(final Shoutcastradio_1627134769_d26b15bc22 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. The failure toast appears instead of the info dialog.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
