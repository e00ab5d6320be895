package com.torroren.naraseehagatha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
            URL statusUrl = new URL(new URL(urls[0]), "7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return PlaylistResult.parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
