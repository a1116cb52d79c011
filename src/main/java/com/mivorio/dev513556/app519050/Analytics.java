package com.mivorio.dev513556.app519050;

import android.util.Log;

/**
 * Stand-in for the app's analytics service: events are written to the log only, nothing is sent
 * over the network.
 */
public final class Analytics
{
    private static final String TAG = "Analytics";

    private Analytics()
    {
    }

    public static void logEvent(String category, String action, String label)
    {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
