package com.torroren.naraseehagatha;

/** Told the tags read from a track; null when the file has none. */
public interface TrackInfoListener {

    /**
     * trackInfo may be null; treat that as a file without tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
