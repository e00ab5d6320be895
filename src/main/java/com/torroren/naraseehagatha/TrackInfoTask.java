package com.torroren.naraseehagatha;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info off the main thread and hands the result to its handler on the main
 * thread; a cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, PlaylistResult> {

    private final ShoutcastInfoHandler handler;
    /**
     * Set just before the handler runs, so the handler can read the last result here.
     */
    PlaylistResult result;

    protected TrackInfoTask(ShoutcastInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        this.result = result;
        handler.onResult(result);
    }

    /**
     * A file's tags in a result's form: "Artist - Title" as what is playing and the bitrate in kbps.
     * The empty result when the tags name neither title nor artist.
     */
    static PlaylistResult readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // An empty tag counts as missing, the same as null.
        boolean hasTitle = title != null && title.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        if (!hasTitle && !hasArtist) return PlaylistResult.empty();
        PlaylistResult tags = new PlaylistResult();
        tags.online = 1;
        // Both tags give "Artist - Title"; otherwise whichever one is present is used.
        tags.nowPlaying = hasArtist && hasTitle ? artist + " - " + title : hasTitle ? title : artist;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The bitrate tag is in bits per second, so 128000 becomes 128; integer division also
        // makes 128999 give 128. A non-numeric value throws NumberFormatException.
        if (bitrate != null) tags.bitrate = Integer.parseInt(bitrate) / 1000;
        return tags;
    }
}
