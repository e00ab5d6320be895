/*
 * Connects the shared AudioPlayerActivity to one screen's string and array resources and to its
 * own PlaylistManager class, reached only through that class's static methods. The four factory
 * methods at the end return anonymous callbacks that write straight into the activity's inherited
 * fields. The item-load callback passes a result to onItemLoaded or records an error message. The
 * track-info helpers remove the progress dialog and then either fill the track fields and show the
 * info dialog, or show a toast.
 */
package com.torroren.naraseehagatha;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio-player screen: its tracks, its playlist manager and its track-info helpers, which this
 * screen alone writes here as anonymous classes, in the shape of the other screens' helper classes.
 */
public class Audioplayer_1608173589_7bb746b838 extends AudioPlayerActivity {

    /**
     * Each resource getter returns a generated id for the superclass to resolve and does no work
     * of its own, so a renamed resource only needs its R reference changed here.
     */
    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1608173589_7bb746b838_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audioplayer_1608173589_7bb746b838_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audioplayer_1608173589_7bb746b838_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audioplayer_1608173589_7bb746b838_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audioplayer_1608173589_7bb746b838_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1608173589_7bb746b838_PlaylistManager.class;
    }

    @Override
    protected String getManagerActionPrefix() {
        return Audioplayer_1608173589_7bb746b838_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audioplayer_1608173589_7bb746b838_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Both playlist methods forward to static calls on the manager class rather than to a field of
     * this activity, so every instance of this screen reaches the playlist the same way.
     */
    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1608173589_7bb746b838_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1608173589_7bb746b838_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A stream's status goes to onItemLoaded; only ERROR_NO_STATUS and ERROR_UNREADABLE keep the
     * message.
     */
    @Override
    ItemLoader.ItemLoadCallback newItemLoadCallback(final AudioItem item) {
        return new ItemLoader.ItemLoadCallback() {
            @Override
            public void onLoaded(PlaylistResult result) {
                onItemLoaded(item, result);
            }

            @Override
            public void onError(String message, int code) {
                // Any other code leaves loadErrorMessage as it was, so an earlier message survives
                // a later failure with a different code; a null message is stored as null.
                if (code == ItemLoader.ERROR_NO_STATUS || code == ItemLoader.ERROR_UNREADABLE) {
                    loadErrorMessage = message;
                }
            }
        };
    }

    /**
     * The progress dialog gives way to the track info dialog with the tags; with none, artist, album
     * and genre are empty.
     */
    @Override
    TrackInfoListener newTrackInfoListener(final AudioItem item) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                // The progress dialog is removed and the request stopped before any field is
                // written, so it does not stay on screen under the info dialog shown at the end.
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                stopTrackInfoRequest();
                trackTitle = item.title;
                // The tag fields live on the activity and are reused between tracks, so with no
                // trackInfo they are blanked rather than left holding the previous track's values.
                if (trackInfo != null) {
                    trackArtist = trackInfo.artist;
                    trackAlbum = trackInfo.album;
                    trackGenre = trackInfo.genre;
                } else {
                    trackArtist = "";
                    trackAlbum = "";
                    trackGenre = "";
                }
                // The comment field is blanked even when tags were found, because nothing from
                // trackInfo is copied into it.
                trackComment = "";
                trackDescription = item.description;
                updateTrackInfo();
                // The flag is set after updateTrackInfo and before prepareTrackInfoDialog, so the
                // dialog is prepared with trackInfoReady already true.
                trackInfoReady = true;
                prepareTrackInfoDialog();
                showDialog(TRACK_INFO_DIALOG);
            }
        };
    }

    /** The track info dialog with the item's own title and description only. */
    @Override
    Runnable newDefaultTrackInfoRunnable(final AudioItem item) {
        return new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                stopTrackInfoRequest();
                // Here prepareTrackInfoDialog runs before the fields are filled and before
                // trackInfoReady is set, the reverse of the order in the listener above.
                prepareTrackInfoDialog();
                trackTitle = item.title;
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
                trackComment = "";
                trackDescription = item.description;
                updateTrackInfo();
                trackInfoReady = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        };
    }

    /**
     * On a failed request only the progress dialog is removed and a toast shown; the track fields
     * and trackInfoReady keep their values and no info dialog opens.
     */
    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                // The qualified outer this is needed as the Context, because a bare this inside
                // the anonymous Runnable would refer to the Runnable.
                Toast.makeText(Audioplayer_1608173589_7bb746b838.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }
}
