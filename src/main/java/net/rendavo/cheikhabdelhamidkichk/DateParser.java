package net.rendavo.cheikhabdelhamidkichk;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the date texts found in feeds and track metadata into dates: RFC 822 (weekday optional,
 * zone as GMT, +hhmm or a zone name), ISO 8601, yyyy-MM-dd and a bare year.
 */
public final class DateParser {

    /** Tried in order; a pattern matches only if it uses up the whole text. */
    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /**
     * Never returns null: a text in none of the formats gives {@code new Date(0)}. Texts without
     * a zone are read in the default time zone.
     */
    public static Date parse(String text) {
        if (text == null) {
            return new Date(0);
        }
        // The weekday is dropped unread, so a wrong one doesn't spoil the date.
        String s = text.trim().replaceFirst("^[A-Za-z]{3}, *", "");
        // ISO 8601 offsets may come without the colon (+0200); XXX wants +02:00.
        if (s.indexOf('T') == 10) {
            // "+0200" becomes "+02:00"; an offset that already has a colon or ends in Z is left
            // alone.
            s = s.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        }
        for (String pattern : PATTERNS) {
            // Locale.US so English month names parse on any device. A new format each call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict: out-of-range fields such as month 13 fail instead of rolling over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // Without the whole-text check, "yyyy" would accept the leading year of any fuller
            // date.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return new Date(0);
    }
}
