package com.torroren.naraseehagatha;

/** Told of each change of a cached file's state. */
public interface StatusListener {
    /**
     * state is the file's new state, and fileName names the cached file it belongs to.
     */
    void onStatusChanged(String fileName, CacheItem.State state);
}
