/*
 * Runs download requests one at a time on the IntentService worker thread. Each request streams
 * its HTTP body into a ".part" file beside the target and renames it once the body is complete, so
 * a partial body never sits at the target path. Every state change goes out as a local broadcast
 * built by result(), which echoes the request's extras. Cancelling crosses threads: onStartCommand
 * records a cancel time per uri in a concurrent map as soon as the CANCEL arrives. The worker
 * compares that time with each request's timestamp before it starts and again between buffer
 * reads.
 */
package com.torroren.naraseehagatha;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH (through TO_PATH.part, renamed when complete) and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR to AudioCacheService by local broadcast,
 * echoing FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.torroren.naraseehagatha.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra key, both those read from requests and those written into broadcasts.
     */
    private static final String EXTRA = "com.torroren.naraseehagatha.extra.";
    /**
     * A broadcast's action is this prefix plus the result name, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.torroren.naraseehagatha.FileDownloader.broadcast.";

    /** Time of the last CANCEL per uri: a download of that uri requested at or before it stops. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are handled one by one, so a CANCEL queued behind the running download would come
        // too late: it is noted here at once, where the download loop sees it. It is still queued
        // (and does nothing there) so that the service stops as usual when the queue is done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel covers every request whose timestamp is at or before the cancel time: with a cancel
     * at 1500, a request stamped 1200 stops, but one stamped 2000 runs. A missing TIMESTAMP reads
     * as 0 on either side, so with both missing the request counts as cancelled.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * AUTOPLAY_INTENT is copied only when the request carries one; the other four extras are
     * always put, null or false when absent.
     */
    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoPlayIntent != null) intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL intents were already recorded in onStartCommand; here they only drain from the
        // queue.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");

        if (isCancelled(fromUri, timestamp)) {
            send(result("CANCELLED", request));
            return;
        }
        // Unless OVERWRITE is set, an existing target counts as done and is reported as DOWNLOADED
        // without opening a connection.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(result("DOWNLOADED", request));
            return;
        }
        send(result("DOWNLOADING", request));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, other 2xx codes included, becomes an
            // ERROR carrying the code and the reason phrase.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Drops parameters and lowercases the type, e.g. "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The refused list is compared as given, so its entries have to be
                // lowercase to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    sendError(request, getString(R.string.download_refused, mimeType));
                    return;
                }
            }

            // An unknown length (-1) becomes 0, so TOTAL_BYTES 0 in a PROGRESS broadcast means the
            // size is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            // Reports at least every 64 KiB, or every 1% for large files: a 10,000,000-byte body
            // gives a step of 100,000, about 100 PROGRESS broadcasts; an unknown length gives one
            // every 65,536 bytes.
            long step = Math.max(65536, total / 100);
            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the chunk read at the moment
                    // of cancelling is discarded.
                    cancelled = isCancelled(fromUri, timestamp);
                    if (cancelled) break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= step) {
                        reported = bytes;
                        send(result("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                // The part file is closed here, before it is deleted or renamed below.
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send(result("CANCELLED", request));
                return;
            }
            // Any earlier file is removed so the rename can take its place; a failed rename
            // becomes an IOException and thus an ERROR.
            target.delete();
            if (!part.renameTo(target)) throw new IOException(target.getPath());
            send(result("DOWNLOADED", request));
        } catch (IOException e) {
            // Any I/O failure removes the partial file, so a retry starts from an empty part file.
            part.delete();
            sendError(request, getString(R.string.download_failed, e.toString()));
        } finally {
            // Runs on every path, including the early returns for a bad status or a refused type.
            if (connection != null) connection.disconnect();
        }
    }
}
