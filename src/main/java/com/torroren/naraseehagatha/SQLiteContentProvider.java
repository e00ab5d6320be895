/*
 * Abstract content provider base that holds a per-thread batch flag.
 */
package com.torroren.naraseehagatha;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
        // Per-thread flag
        private final ThreadLocal<Boolean> inBatch = new ThreadLocal<>();
}
