/*
 * Drives the PodcastPreferences activity to check that ticking the download checkbox switches the
 * stored player type from STREAM to DOWNLOAD, that a recreated activity still reads DOWNLOAD, and
 * that a second tick returns it to STREAM. The value is read through the static getPlayerType.
 */
package com.torroren.naraseehagatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void tickingTheCheckboxSavesDownloadAsThePlayerType() {
        // setup() runs create, start and resume, so the fragment is attached and its list laid
        // out.
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences screen = controller.get();
        // With nothing stored yet, the player type reads as STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(screen));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.preferences_container);
        assertTrue(fragment.findPreference("podcast_download_episodes") instanceof CustomCheckboxPreference);

        RecyclerView list = fragment.getListView();
        // The row at adapter position 0 is taken to be the checkbox; clicking it toggles it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs work posted to the main looper before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(screen));

        // kept when the screen is opened again
        controller.pause().stop().destroy();
        // A fresh activity must read the value stored by the first one.
        screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(screen));
        fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.preferences_container);
        fragment.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(screen));
    }
}
