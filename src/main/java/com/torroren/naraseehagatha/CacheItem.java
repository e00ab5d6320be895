package com.torroren.naraseehagatha;

/** One file of the download cache: where it is stored, its state and its download progress. */
public class CacheItem {

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * One shared instance. Callers must not change its public fields, because every empty() caller
     * sees them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String path;
    public State state = State.NONE;
    public int progress;
    public boolean downloaded;
    public boolean pinned;

    public static CacheItem empty() {
        return EMPTY;
    }
}
