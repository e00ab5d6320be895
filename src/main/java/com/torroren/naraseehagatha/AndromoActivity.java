package com.torroren.naraseehagatha;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the screen sets its layout in setContentView(), whose toolbar becomes
 * the action bar; Up goes back to the first class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's Up button has a parent screen to go back to. */
    public static class NavigationHelper {

        /** A screen reaches its parent when it names one that is not itself; every style here has Up. */
        public boolean isParentReachable(Context context, String navigationStyle) {
            // Only an AndromoActivity names its parents, so any other context has no Up target.
            if (!(context instanceof AndromoActivity)) return false;
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            // An empty first name, or one naming this very class, leaves Up off, since going there
            // would reopen the same screen.
            return parents != null && parents.length > 0 && parents[0].length() > 0
                    && !parents[0].equals(context.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up below.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar, or a screen that turns it off, gets no toolbar as action bar
        // and no Up arrow.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called by a screen once it has inflated its options menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // Returns showMenu unchanged, so the screen alone decides whether its menu shows.
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // CLEAR_TOP brings back the parent's instance if it is already in the task and
                // drops the screens above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                // A parent class name that does not resolve leaves the item unhandled and this
                // screen open.
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may be loaded after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    /** The class names of the parent screens, the first being the one Up goes to. */
    public String[] getParentClassNamesArray() {
        // No parents by default, so Up stays off unless a screen names one.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Given the toolbar's colour once it is known; -1 when there is none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }
}
