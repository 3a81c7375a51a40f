/*
 * Shared base for the app's screens. onCreate has the subclass set its layout, then sets the
 * action bar's title and up arrow and lets AppRate decide on its prompt. Up navigation is switched
 * on by overriding isParentReachable. A tap on home then starts the first class from
 * getParentClassNamesArray that is an Activity other than this one, and finishes this screen. The
 * remaining hooks return neutral defaults for subclasses to override.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: sets the content view and the action bar, navigates up to the first
 * reachable parent screen and shows the rate prompt configured by the application.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds the parent screen among the names of {@link #getParentClassNamesArray()}.
     */
    public static class ParentChecker {
        /**
         * Reachability depends only on whether findParent finds a class; the style argument is not
         * consulted.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * @return the first named class of this app that is a screen other than the activity's own, or null
         */
        Class<?> findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // Names are tried in array order, and skipping the activity's own class keeps
                    // up navigation from restarting the current screen.
                    if (parent != activity.getClass() && android.app.Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(isToolbarEnabled());
            // The up arrow shows only when a subclass overrides isParentReachable to return true.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, new ParentChecker().findParent(this));
            // CLEAR_TOP removes the screens above an existing parent in the task, so going up does
            // not stack a second parent; finish then removes this screen too.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
