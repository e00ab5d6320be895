package com.torroren.naraseehagatha;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates that feeds and tags carry: RFC 822 (RSS pubDate), ISO 8601 dates, or a bare year. */
public final class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /** The date, or null when the text is empty or in none of the formats. */
    public static Date parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        for (String format : FORMATS) {
            // A new parser per format and call, since SimpleDateFormat is not thread-safe.
            // Locale.US lets English day and month names parse on any device.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            // Only a parse that uses the whole trimmed text counts, so "2020 May" is rejected
            // instead of being read as the year 2020.
            if (date != null && position.getIndex() == trimmed.length()) return date;
        }
        return null;
    }
}
