package com.mivorio.dev455392.app980266;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout and toolbar and calls the screen's hooks
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Bound to the looper of the thread that creates the activity, the main thread.
     */
    private final Handler handler = new Handler();
    private Toolbar toolbar;

    /**
     * Title of the screen in analytics events
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Defaults to the concrete screen's simple class name.
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * @return class names of the screens that are this screen's parent
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so ParentChecker finds no parent.
        return new String[0];
    }

    /**
     * Sets the screen's layout; called from onCreate
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar colour is known
     * @param toolbarColor toolbar colour, -1 if none
     * @param minorColor colour for the controls, -1 if none
     */
    protected void onToolbarSwatchReady(int toolbarColor, int minorColor) {
    }

    /**
     * Called after the screen has started, when ads may load
     */
    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            // Only a layout holding a view with id toolbar gets an action bar; setToolbarTitle
            // otherwise uses the window title.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up arrow shown only for screens whose parent is reachable.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The screen's own onCreate has built its views by now, so the toolbar colour is handed on
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background is passed on; any other drawable, or none, gives -1.
            int toolbarColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // The minor colour is never known here, so it is always -1.
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted so the ad load runs after the current start work; a screen finishing by then gets
        // none.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Falls back to the window title when there is no toolbar.
     */
    void setToolbarTitle(int stringRes) {
        if (toolbar != null) {
            toolbar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /**
     * Ends the screen's own onCreateOptionsMenu
     * @param inflater the menu inflater used
     * @param menu the options menu
     * @param inflate true to also inflate the base menu, which these screens have none of
     * @return true to show the menu
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen's parent screen exists in this app
     */
    static class ParentChecker {
        /**
         * @param activity a MivorioActivity naming its parents
         * @param key name of the parent group, for example "material"
         * @return true if one of the named parent classes is a screen of this app
         */
        boolean check(Activity activity, String key) {
            // Anything but a MivorioActivity names no parents.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    // Throws when the class is not a declared activity of this package; the first
                    // one found is enough.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
