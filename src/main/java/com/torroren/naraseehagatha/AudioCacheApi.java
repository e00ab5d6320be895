package com.torroren.naraseehagatha;

/** What a list reads of the download cache: a file's state and its download progress. */
public interface AudioCacheApi {
    /**
     * Keyed by the remote uri, as AudioCacheMap is.
     */
    int getProgress(String fromUri);

    CacheItem.State getState(String fromUri);
}
