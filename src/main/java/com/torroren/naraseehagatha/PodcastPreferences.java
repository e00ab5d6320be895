/*
 * Shows the podcast settings screen, a PreferenceFragmentCompat built from the podcast_preferences
 * XML. getPlayerType lets other code read the download-first choice from the default shared
 * preferences.
 */
package com.torroren.naraseehagatha;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/** The podcast's settings: whether episodes are downloaded before they play, or streamed. */
public class PodcastPreferences extends AndromoActivity {

    static final String KEY_DOWNLOAD_EPISODES = "podcast_download_episodes";

    /** DOWNLOAD when the user chose to download episodes first, else STREAM. */
    public static PlayerType getPlayerType(Context context) {
        // An unset preference reads as false, so streaming is the default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DOWNLOAD_EPISODES, false)
                ? PlayerType.DOWNLOAD : PlayerType.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a recreated activity the fragment manager has already restored the fragment, so
        // adding it only on a fresh start keeps a second copy from being stacked.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_container, new PreferencesFragment())
                    .commit();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_preferences);
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }
}
