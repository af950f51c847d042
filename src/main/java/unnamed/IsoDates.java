/*
 * Formats dates as UTC ISO-8601 strings with milliseconds and parses them back. Values stored in
 * the older form fall back to the locale's medium-date, long-time display format. Both formats are
 * shared static instances.
 */
package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class IsoDates {

    public static final class DateParseException extends Exception {
        public final Date date;
        public DateParseException(Date date) {
            this.date = date;
        }
    }

    /**
     * displayFormat follows the default locale at class load. isoFormat writes year-month-day,
     * then T, a 24-hour time with three-digit milliseconds, then a literal Z.
     */
    private static final DateFormat displayFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG), isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        // The 'Z' is a literal, not a zone field, so formatting in UTC is what makes the suffix
        // true.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String formatIso(Date date) {
        return isoFormat.format(date);
    }

    /**
     * Throws ParseException for null input or when neither format matches.
     */
    public static Date parseIso(String isoString) throws DateParseException, ParseException {
        // Null is rejected up front, because DateFormat.parse would throw NullPointerException
        // instead.
        if (isoString == null) {
            throw new ParseException("Cannot parse null String", 0);
        }
        Date rval;
        try {
            rval = isoFormat.parse(isoString);
        } catch (ParseException e) {
            /* Might have been a display-friendly string. */
            Date oldDate = displayFormat.parse(isoString);
            // The parsed date travels in the exception so callers can tell an old-format value
            // apart and re-store it in ISO form.
            throw new DateParseException(oldDate);
        }
        return rval;
    }
}
