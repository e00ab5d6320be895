package com.torroren.naraseehagatha;

import java.io.IOException;

/**
 * Reads a Shoutcast stream's status from its server's 7.html page (the stream url is the parameter;
 * "http://host:8000/" gives "http://host:8000/7.html").
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String> {

    public ShoutcastTrackInfoTask(ShoutcastInfoHandler handler) {
        super(handler);
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        try {
            // Only urls[0] is read. Any IOException gives null, which the handler takes as "no
            // status".
            return PlaylistResult.parse(PlaylistResult.readStatusPage(urls[0]));
        } catch (IOException e) {
            return null;
        }
    }
}
