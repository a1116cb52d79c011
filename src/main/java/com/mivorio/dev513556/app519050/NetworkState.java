package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from ConnectivityManager through the application context
 * given to init (MivorioActivity.onCreate gives it). Without a context nothing is connected.
 */
public final class NetworkState
{
    private static Context appContext;

    private NetworkState()
    {
    }

    public static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork()
    {
        if (appContext == null)
        {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
