package com.torroren.naraseehagatha;

/** The tags of an audio file, as the track-info dialog shows them. */
public class TrackInfo {

    /**
     * A field that is never set stays null.
     */
    public String artist;
    public String album;
    public String year;
    public String genre;
}
