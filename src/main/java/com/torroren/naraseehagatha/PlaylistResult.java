package com.torroren.naraseehagatha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The status of a live stream, as its server's /7.html page gives it:
 * current listeners, stream status, peak, max, unique listeners, bitrate and the song title.
 */
public class PlaylistResult {

    /**
     * empty() always returns this one shared instance, so a change to its fields is seen by every
     * caller.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String nowPlaying;

    public static PlaylistResult empty() {
        return EMPTY;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Parses the body of a /7.html page, e.g. "&lt;body&gt;3,1,10,100,5,128,Artist - Song&lt;/body&gt;".
     * Returns null when the page holds no such line.
     */
    public static PlaylistResult parse(String html) {
        if (html == null) return null;
        // Strips every tag, across line breaks too, so only the comma list is left.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas of the song title in the last field: "3,1,10,100,5,128,A, B"
        // gives nowPlaying "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) return null;
        try {
            PlaylistResult result = new PlaylistResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.nowPlaying = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Reads the status page of the stream at streamUrl: "http://host:8000/" gives "http://host:8000/7.html". */
    static String readStatusPage(String streamUrl) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(streamUrl), "7.html").openConnection();
        // Each wait, to connect and to read, is capped at 15 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // SHOUTcast servers answer only browsers with the HTML page
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
