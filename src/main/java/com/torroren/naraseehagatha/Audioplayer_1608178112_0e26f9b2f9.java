/*
 * Connects the shared player activity to this screen's resources and to its PlaylistManager, whose
 * load intents come from the static loadIntent and whose playlist goes through getCurrentPlaylist
 * and setCurrentPlaylist. The four factory methods return helper objects built around this
 * activity. The default-info runnable shows only the item's title and description, and the error
 * runnable removes the progress dialog and shows a toast.
 */
package com.torroren.naraseehagatha;

import android.content.Intent;

/** An audio-player screen: its tracks, its playlist manager and its track-info helpers. */
public class Audioplayer_1608178112_0e26f9b2f9 extends AudioPlayerActivity {

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1608178112_0e26f9b2f9_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audioplayer_1608178112_0e26f9b2f9_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audioplayer_1608178112_0e26f9b2f9_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audioplayer_1608178112_0e26f9b2f9_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audioplayer_1608178112_0e26f9b2f9_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1608178112_0e26f9b2f9_PlaylistManager.class;
    }

    @Override
    protected String getManagerActionPrefix() {
        return Audioplayer_1608178112_0e26f9b2f9_PlaylistManager.getActionPrefix();
    }

    /**
     * The manager builds the Intent from this activity and the file name, and it is returned as
     * is.
     */
    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audioplayer_1608178112_0e26f9b2f9_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1608178112_0e26f9b2f9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1608178112_0e26f9b2f9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A new callback per item keeps each result paired with the item it was loaded for.
     */
    @Override
    ItemLoader.ItemLoadCallback newItemLoadCallback(AudioItem item) {
        return new Audioplayer_1608178112_0e26f9b2f9_AudioItemLoadCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1608178112_0e26f9b2f9_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newDefaultTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1608178112_0e26f9b2f9_ShowDefaultTrackInfoRunnable(this, item);
    }

    /**
     * The error runnable holds only this activity, because it writes no track field.
     */
    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1608178112_0e26f9b2f9_TrackInfoErrorRunnable(this);
    }
}
