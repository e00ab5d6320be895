package com.torroren.naraseehagatha;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Reads a live stream's status from its server's /7.html page off the main thread, and reports the
 * parsed PlaylistResult, or an error with one of the codes below, on the main thread.
 */
public class ItemLoader {

    /** The status page could not be reached or read. */
    public static final int ERROR_UNREADABLE = -1;
    /** The loader was cancelled before it reported. */
    public static final int ERROR_CANCELLED = -2;
    /** The page holds no status line. */
    public static final int ERROR_NO_STATUS = -3;

    public interface ItemLoadCallback {
        void onLoaded(PlaylistResult result);

        void onError(String message, int code);
    }

    private final String streamUrl;
    private final ItemLoadCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read inside the posted runnable, so a cancel made before delivery still turns the result
     * into ERROR_CANCELLED.
     */
    private volatile boolean cancelled;

    public ItemLoader(String streamUrl, ItemLoadCallback callback) {
        this.streamUrl = streamUrl;
        this.callback = callback;
    }

    public void start() {
        // Each start() opens a new thread. Calling it twice loads and reports twice.
        new Thread("ItemLoader") {
            @Override
            public void run() {
                load();
            }
        }.start();
    }

    /** No result is reported after this; a loader still running reports ERROR_CANCELLED. */
    public void cancel() {
        cancelled = true;
    }

    private void load() {
        String page;
        try {
            page = PlaylistResult.readStatusPage(streamUrl);
        } catch (IOException e) {
            // The message carries the url and the exception text.
            report(null, "Unable to read the status of " + streamUrl + ": " + e, ERROR_UNREADABLE);
            return;
        }
        PlaylistResult result = PlaylistResult.parse(page);
        if (result == null) {
            report(null, "No status line in the page of " + streamUrl, ERROR_NO_STATUS);
        } else {
            // Code 0 marks success and is never passed to the callback.
            report(result, null, 0);
        }
    }

    private void report(final PlaylistResult result, final String message, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery on the main thread, not when loading ends, so a cancel
                // between the two still wins.
                if (cancelled) {
                    callback.onError("Cancelled: " + streamUrl, ERROR_CANCELLED);
                } else if (result != null) {
                    callback.onLoaded(result);
                } else {
                    callback.onError(message, code);
                }
            }
        });
    }
}
