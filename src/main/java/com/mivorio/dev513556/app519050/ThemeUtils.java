package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes: the style a theme attribute (such as R.attr.toolbar_theme) points
 * at, and that style's text and accent colours.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id the current theme gives attr, or 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * context with themeResId applied on top of its theme.
     */
    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (what is drawn on its background), opaque white if unset.
     */
    public static int getTextColor(Context themed)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The theme's accent colour (colorAccent), or fallback when the theme sets none.
     */
    public static int getAccentColor(Context themed, int fallback)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorAccent});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
