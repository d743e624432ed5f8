/*
 * Parses and formats dates with SimpleDateFormat in the device's default locale. A fresh formatter
 * is built on every call, so no formatter state is shared between calls. Strings become Dates
 * through getDateFromString, and millisecond times become strings through getDate.
 * changeDateFormat chains the two to convert text from one pattern to another.
 */
package com.fenvora.finnsys.common;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Any parse failure is swallowed and null is returned, so callers must check for null.
     */
    public static Date getDateFromString( String date, String fromFormat ) {
        SimpleDateFormat sd = new SimpleDateFormat( fromFormat, Locale.getDefault() );
        Date parsedDate = null;
        try {
            parsedDate = sd.parse(date);
        } catch ( Exception e ) {

        }
        return parsedDate;
    }

    public static String getDateFromMillis( long date, String toFormat ) {
        return getDate( toFormat, date );
    }

    public static String getDate(final String pattern, long time) {
        // Zero is treated as "no time" and gives an empty string instead of a formatted epoch.
        // changeDateFormat inherits this for any input that parses to time zero.
        if (time == 0) {
            return "";
        }
        final Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(calendar.getTimeInMillis());
    }

    /**
     * Null or empty input gives an empty string without parsing. Otherwise the text is read with
     * fromFormat and rewritten with toFormat; text that does not parse with fromFormat gives an
     * empty string too.
     */
    public static String changeDateFormat(String input, String fromFormat, String toFormat) {
        if (!TextUtils.isEmpty(input)) {
            Date date = getDateFromString(input, fromFormat);
            return date == null ? "" : getDateFromMillis(date.getTime(), toFormat);
        } else {
            return "";
        }
    }


    /**
     * Unlike getDate, this has no zero check, so 0 is formatted as the epoch instant.
     */
    public static String getFormattedDate(long timeInMillis, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(calendar.getTimeInMillis());
    }

    /**
     * month is zero-based, as Calendar expects, and the time is set to local midnight. The
     * Calendar is lenient, so an out-of-range day rolls into the next month.
     */
    public static Calendar getDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * True only when the whole text parses with dateFormat strictly: an out-of-range month or day,
     * or text left over after the date, makes this false.
     */
    public static boolean isValidDate(String dateStr, String dateFormat) {
        DateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        sdf.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        try {
            if (sdf.parse(dateStr, position) == null || position.getIndex() != dateStr.length()) {
                return false;
            }
        } catch(Exception exc) {
            return false;
        }
        return true;
    }
}
