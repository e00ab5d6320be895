/*
 * Opens the launcher under Robolectric and then each screen in its grid, and prints what each one
 * lists. Each row is clicked, and the activity its click asked for is started through the same
 * AppHost. The test waits for that screen's list to fill, then prints each item's number, title
 * and uri, and closes the host at the end.
 */
package com.torroren.naraseehagatha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README "Start"): runs the launcher under Robolectric with the stub host, opens
 * each screen from it once and prints the screen's title and what it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The stub host is brought up before the launcher or any screen is started.
        StubHost.ensureRunning();
        AppHost host = new AppHost();
        Activity launcher = host.start(LauncherActivity.class, null).get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.recycler);
        System.out.println(launcher.getTitle() + ": " + grid.getAdapter().getItemCount() + " screens");
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Under Robolectric a click does not start the next activity. It only records the
            // Intent, which the next line reads back and the host then starts by hand.
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            // The component's class name is turned back into a class. asSubclass throws
            // ClassCastException if it is not an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = host.start(screen, intent).get();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // A screen's list can fill after start returns. Without this wait the loop below could
            // find no adapter, or no items, and print only the title.
            host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            System.out.println("\n" + activity.getTitle());
            for (int j = 0; j < list.getAdapter().getItemCount(); j++) {
                // Every screen reached from the grid is expected to use a PlaylistAdapter whose
                // items are AudioItems; any other adapter fails this cast.
                AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(j);
                System.out.println("  " + (j + 1) + ". " + item.title + "  " + item.uri);
            }
        }
        host.close();
    }
}
