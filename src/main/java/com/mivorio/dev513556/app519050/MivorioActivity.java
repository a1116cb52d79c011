package com.mivorio.dev513556.app519050;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen: sets the screen's layout, makes its R.id.toolbar the action bar, shows
 * the title, and navigates up to the parent screens the subclass names
 * (getParentClassNamesArray). The analytics and ad hooks go to the Analytics and AdManager
 * stand-ins.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Delay before onDelayedAdLoad, so the ad never holds up the first drawing of the screen.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());

        setContentView();

        if (isToolbarEnabled())
        {
            View view = findViewById(R.id.toolbar);
            if (view instanceof Toolbar)
            {
                setSupportActionBar((Toolbar)view);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                boolean showUp = isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(showUp);
                actionBar.setHomeButtonEnabled(showUp);
            }
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled())
        {
            // The swatch is the toolbar's own colours: colorPrimary behind it and the text
            // colour of R.attr.toolbar_theme on it.
            int bg = -1;
            TypedArray a = obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
            if (a.hasValue(0))
            {
                bg = a.getColor(0, -1);
            }
            a.recycle();
            int fg = -1;
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                fg = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
            if (bg != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().setStatusBarColor(bg);
            }
            onToolbarSwatchReady(bg, fg);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy()
    {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * True when the status bar should take the toolbar's colour.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called once the toolbar's colours are known. bg is -1 when the theme sets none.
     */
    protected void onToolbarSwatchReady(int bg, int fg)
    {
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    /**
     * A detail screen goes up by finishing, back to the screen that opened it.
     */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Class names of the screens up-navigation may return to, first reachable one wins.
     */
    public String[] getParentClassNamesArray()
    {
        return null;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    /**
     * Subclasses inflate their own items, then pass on here; show is what onCreateOptionsMenu
     * returns (true shows the menu).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /**
     * Called a moment after onCreate to load the screen's ad.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp()
    {
        if (isDetailActivity())
        {
            finish();
            return;
        }
        Class<?> parent = ParentChecker.findParent(this);
        if (parent != null)
        {
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Tells whether a screen's parent can be reached: one of the classes its
     * getParentClassNamesArray names exists and is declared in the manifest, and the style asked
     * for is the one the app's toolbars use ("material", up arrow in the toolbar).
     */
    public static class ParentChecker
    {
        static final String STYLE_MATERIAL = "material";

        public boolean isReachable(Activity activity, String style)
        {
            return STYLE_MATERIAL.equals(style) && findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity)
        {
            if (!(activity instanceof MivorioActivity))
            {
                return null;
            }
            String[] names = ((MivorioActivity)activity).getParentClassNamesArray();
            if (names == null)
            {
                return null;
            }
            for (String name : names)
            {
                if (name == null || name.equals(activity.getClass().getName()))
                {
                    continue;
                }
                try
                {
                    Class<?> parent = Class.forName(name);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return parent;
                }
                catch (ClassNotFoundException | PackageManager.NameNotFoundException e)
                {
                    // Not built or not declared: try the next one
                }
            }
            return null;
        }
    }
}
