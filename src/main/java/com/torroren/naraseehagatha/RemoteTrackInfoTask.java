/*
 * Reads a remote track's title, artist and bitrate with MediaMetadataRetriever on the task's
 * background thread and returns them in PlaylistResult form through readTags. Any runtime failure
 * of the retriever gives null, and the handler receives that null.
 */
package com.torroren.naraseehagatha;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track (its url is the parameter). */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(ShoutcastInfoHandler handler) {
        super(handler);
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map reads a network url; only urls[0] is used, and no
            // headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }
}
