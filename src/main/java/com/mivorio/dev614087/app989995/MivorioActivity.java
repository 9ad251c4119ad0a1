/*
 * Gives every screen one setup order. onCreate sets the layout, configures or hides the support
 * action bar, tints the status bar and logs the screen view, and onPostCreate hands the theme
 * colours to onToolbarSwatchReady. onResume schedules onDelayedAdLoad on the handler and onPause
 * withdraws it. Subclasses answer the abstract questions that steer these steps, and up navigation
 * uses getParentClassNamesArray to pick the screen to return to.
 */
package com.mivorio.dev614087.app989995;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content, its toolbar (the action bar) with title
 * and up navigation to the parent screen, records the screen view and starts the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Delay after onResume before onDelayedAdLoad runs. */
    static final long AD_LOAD_DELAY_MS = 500;

    /**
     * Created with the activity, so it posts to the thread that builds the activity, normally the
     * main thread, and the delayed ad load runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar can be null, for example under a theme without an action bar, so
        // each use checks it.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when a parent is reachable. The same check decides
                // whether onOptionsItemSelected handles the home button.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Window.setStatusBarColor exists from API 21 (LOLLIPOP) on, so older devices keep the
        // theme's status bar.
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
        }
        Analytics.logScreenView(getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes the theme's primary colour; its text follows the accent.
        onToolbarSwatchReady(themeColor(R.attr.colorPrimary), themeColor(R.attr.colorAccent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting here and removing in onPause means a screen paused within 500 ms never loads
        // ads. A later resume schedules a fresh run rather than a second one.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    private int themeColor(int attr) {
        // Resolves one attribute from the activity's theme. getColor returns -1 when the attribute
        // is missing, and the TypedArray is recycled in the finally block.
        TypedArray a = obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        // Sets the title on the action bar and on the activity itself; without an action bar only
        // the second applies.
        setTitle(titleId);
    }

    /** Called once the toolbar's colours are known; -1 where a colour is not known. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /** Runs a short while after the screen resumes, so that ads load after the content. */
    public void onDelayedAdLoad() {
    }

    /** The screens call this after inflating their own menu items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button. When no parent is reachable, the press goes to the
        // base class.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateToParent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen goes back to the screen it came from; any other opens the first parent
     * screen named by getParentClassNamesArray(), over the back stack.
     */
    private void navigateToParent() {
        // A detail screen simply finishes, returning to whichever screen started it.
        if (isDetailActivity()) {
            finish();
            return;
        }
        for (String name : getParentClassNamesArray()) {
            try {
                // The names are full class names, and the first one that loads is started.
                // CLEAR_TOP with SINGLE_TOP reuses a parent instance already in the task and drops
                // the screens above it, instead of stacking a new copy.
                Intent intent = new Intent(this, Class.forName(name));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return;
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        // When no named class loads, the screen still finishes.
        finish();
    }

    /** Tells whether a screen's parent can be reached by up navigation. */
    public static class ParentChecker {
        /**
         * True when the parent classes named by the screen exist in the app and the screen is not
         * itself its parent. The style names the toolbar style the caller uses.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // Returns true at the first named class that loads and that the screen is not an
            // instance of; names that fail to load are skipped. For names Main and Detail on a
            // Detail screen, Main decides. An empty array gives false.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    if (!Class.forName(name).isInstance(activity)) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not in the app
                }
            }
            return false;
        }
    }
}
