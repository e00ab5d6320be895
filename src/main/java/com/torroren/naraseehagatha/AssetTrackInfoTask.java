package com.torroren.naraseehagatha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the app's assets; the task closes the descriptor it is given. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(ShoutcastInfoHandler handler) {
        super(handler);
    }

    @Override
    protected PlaylistResult doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the asset's slice is read, because an asset descriptor can share one file with
            // others from its start offset.
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Media that cannot be read gives null instead of failing the task.
            return null;
        } finally {
            try {
                // Release and close run whether or not the tags were read.
                retriever.release();
            } catch (Exception e) {
                // already released
            }
            try {
                afds[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
