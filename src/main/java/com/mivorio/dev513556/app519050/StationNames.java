package com.mivorio.dev513556.app519050;

import android.content.Context;

/**
 * The stations the app holds: R.array.station_classes (class names) and R.array.station_titles
 * (their titles, same order). The home screen lists them; a station names itself by its index
 * when a share text would otherwise be empty.
 */
public final class StationNames
{
    private StationNames()
    {
    }

    /**
     * Index of context's own station in R.array.station_classes, or -1 when it is not listed.
     */
    public static int getDefaultIndex(Context context)
    {
        String[] classes = context.getResources().getStringArray(R.array.station_classes);
        String name = context.getClass().getName();
        for (int i = 0; i < classes.length; i++)
        {
            if (classes[i].equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Title of the station at index; the app's name for -1 or any index not listed.
     */
    public static String getName(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.station_titles);
        if (index >= 0 && index < titles.length)
        {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
