package com.torroren.naraseehagatha;

/** Given the result of a track-info task: a stream's status, or null when none could be read. */
public interface ShoutcastInfoHandler {
    /**
     * Called on the main thread; result may be null, so check it before use.
     */
    void onResult(PlaylistResult result);
}
