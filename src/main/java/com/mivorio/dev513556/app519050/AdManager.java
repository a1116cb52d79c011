package com.mivorio.dev513556.app519050;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad network: no ads are requested or shown and nothing goes over the
 * network. A screen's ad container is left empty and hidden.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a screen is returned to; the stand-in has nothing to refresh.
     */
    public static void refresh()
    {
    }
}
