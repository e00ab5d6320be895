package com.torroren.naraseehagatha;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.Locale;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colorAccent of the context's theme. */
    public static int getAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            return a.getColor(0, 0);
        } finally {
            // The recycle is in finally, so the TypedArray is given back even when getColor
            // throws.
            a.recycle();
        }
    }

    /** The colour as its web name, e.g. "#FF4081" (its alpha only when not opaque). */
    public static String getColorName(Context context, int color) {
        // The top byte is alpha, and 0xFF means opaque: 0xFFFF4081 gives "#FF4081".
        if ((color >>> 24) == 0xFF) {
            return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
        }
        // Otherwise all eight digits are shown, alpha first: 0x80FF4081 gives "#80FF4081".
        return String.format(Locale.US, "#%08X", color);
    }
}
