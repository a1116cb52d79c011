/*
 * Reports a failed track info lookup on Radio262675; the constructor only stores the activity that
 * run later uses for the dialog and toast.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Radio262675ErrorToast
    implements Runnable
{
    final Radio262675 owner;
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Radio262675ErrorToast(Radio262675 radio262675)
    {
        owner = radio262675;
    }
}
