/*
 * Formats the current time and given dates as text: clock time, Gregorian and Shamsi dates,
 * "/Date(ms)/" epoch strings and UTC timestamps. It also parses the epoch and UTC forms back into
 * Date values. Local formats use the device's default time zone; only toUtc and fromUtc pin UTC.
 * Parse failures throw FormatException in getCurrentDateFromEpoch, while fromUtc returns null.
 */
package com.garmeria.common;

import android.nfc.FormatException;
import android.text.TextUtils;

import com.garmeria.common.jdate.JDF;
import com.garmeria.common.jdate.JPersianDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * 24-hour clock in the default zone. Locale.US keeps the digits ASCII.
     */
    public static String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return format.format(calendar.getTime());
    }

    public static String getCurrentShamsiDate() {
        return new JPersianDate(new JDF().getIranianYear(), new JDF().getIranianMonth(), new JDF().getIranianDay()).toString();
    }

    public static String getCurrentTimeAndDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        return format.format(calendar.getTime());
    }

    /**
     * Same "/Date(ms)/" shape that BaseServiceHelper's Gson writes.
     */
    public static String getCurrntEpochTimeLocal() {
        //"\/Date(123456789)\/"
        return "/Date(" + System.currentTimeMillis() + ")/";
    }

    /**
     * Input must start with "/Date", and the text between the parentheses must be non-empty;
     * otherwise it throws FormatException.
     */
    public static Date getCurrentDateFromEpoch(String epochString) throws FormatException {
        if (TextUtils.isEmpty(epochString) || !epochString.startsWith("/Date")) {
            throw new FormatException();
        }
        String timestampString = epochString.substring(epochString.indexOf("(") + 1, epochString.indexOf(")"));
        if (TextUtils.isEmpty(timestampString)) {
            throw new FormatException();
        }
        try {
            long timestamp;
            // The check lastIndexOf('-') > 0 means a leading minus is not taken as an offset.
            // "-5000" goes to the plain parse, while "1000-0500" splits to 1000.
            if (timestampString.contains("+") || timestampString.lastIndexOf('-') > 0) {
                // A time offset after the milliseconds only names the sender's zone: the
                // milliseconds are UTC already.
                String[] tArray = timestampString.split("(?<=\\d)[+-]");
                timestamp = Long.parseLong(tArray[0]);
            } else {
                timestamp = Long.parseLong(timestampString);
            }
            return new Date(timestamp);
        } catch (Exception ex) {
            Logger.log(ex);
            throw new FormatException();
        }
    }

    /**
     * Formats the given Date in the default zone as yyyy/MM/dd HH:mm:ss.
     */
    public static String getCurrentDateFromEpochString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        return format.format(date);
    }

    public static String getCurrentEpochFromDate(Date date) {
        //"\/Date(123456789)\/"
        return "/Date(" + date.getTime() + ")/";
    }

    /**
     * Each '/' in the Shamsi date text becomes ',', and an apostrophe joins the current time. So
     * "1402/05/01" at 14:03:22 gives "1402,05,01'14:03:22".
     */
    public static String timeanddate() {
        return new JPersianDate(new JDF().getIranianYear(), new JDF().getIranianMonth(), new JDF().getIranianDay()).toString().replace("/", ",") + "'" + getCurrentTime();
    }

    /**
     * Writes a space between date and time, for example "2020-01-02 03:04:05.006Z"; the 'Z' is a
     * literal character.
     */
    public static String toUtc(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(tz);
        return df.format(date);
    }

    public static Date fromUtc(String str) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(tz);
        try {
            // Spaces become 'T', so output from toUtc parses back here to the same instant.
            return df.parse(str.trim().replace(" ", "T"));
        } catch (ParseException e) {
            Logger.log(e);
            return null;
        }
    }
}
