/*
 * Converts between the server's ISO-style timestamp strings, Joda DateTime values and
 * locale-formatted display strings. The ISO path uses the fixed patterns in the static fields. The
 * readable path builds the locale's short date or date-time pattern with a four-digit year. When
 * the default locale's language is Thai, display and parsing switch to the Buddhist calendar.
 * Failed parses give null, and formatting a null DateTime gives an empty string.
 */
package com.philips.guardian.helper;

import android.util.Log;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.chrono.AssembledChronology;
import org.joda.time.chrono.BuddhistChronology;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {
    public static String shortDateTimeFormat = "MM/dd/yyyy, KK:mm a";
    public static String shortDateFormat = "MM/dd/yyyy";
    public static String ISO8601Format = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ"; //2015-02-14T09:36:00.0000140-04:00
    public static String ISO8601DateFormat = "yyyy-MM-dd"; //2015-02-14

    public static String getShortDateFormat() {
        // Widens a lone two-letter year to four letters and leaves longer runs alone, so a short
        // pattern M/d/yy becomes M/d/yyyy.
        String shortDateFormatWithYYYY = DateTimeFormat.patternForStyle("S-", Locale.getDefault()).replaceAll("(?<!y)yy(?!y)", "yyyy");
        return shortDateFormatWithYYYY;
    }

    public static String getShortDateTimeFormat() {
        String shortDateTimeFormatWithYYYY = DateTimeFormat.patternForStyle("SS", Locale.getDefault()).replaceAll("(?<!y)yy(?!y)", "yyyy");
        return shortDateTimeFormatWithYYYY;
    }

    public static LocalDateTime tryParseFromString(String s)
    {
        DateTime dt = parseFromISOToDateTime(s);
        if (dt == null)
        {
            return null;
        }
        else if (Locale.getDefault().getISO3Language().contentEquals("tha"))
        {
            return new LocalDateTime(dt, (BuddhistChronology.getInstance().withZone(dt.getZone())));
        }

        return new LocalDateTime(dt, dt.getZone());
    }

    // Get a fully localized DateTime string
    public static String getReadableDateTimeString(String dateTime)
    {
        // Null yields an empty string. An unparseable value does too, because the parse returns
        // null and the formatter maps null to empty.
        if(dateTime == null)
            return "";

        // Convert to local time
        DateTime date = parseFromISOToDateTime(dateTime);

        // Get local date and time as string representation
        return parseFromDateTimeToReadable(date, true);
    }

    // Get a fully localized Date string without time
    public static String getReadableDateStringWithoutTime(String dateTime)
    {
        // Convert to local time
        DateTime date = parseFromISOToDateTime(dateTime, false);

        // Get local date as string representation
        return parseFromDateTimeToReadable(date, false);
    }

    public static DateTime fromReadableDateStringToISODateTime(String dateStr, boolean useDateTimeMask) {
        // A null string throws here, and an empty one gives null.
        if (dateStr.isEmpty()) {
            return null;
        }

        DateTime dt = parseFromReadableToDateTime(dateStr, useDateTimeMask);
        if (dt == null) {
            return null;
        }

        // Keeps the parsed instant and zone but moves them to the ISO calendar, which undoes the
        // Buddhist calendar picked for Thai locales.
        return new DateTime(dt, ISOChronology.getInstance());
    }

    public static String fromReadableDateStringToIso8601(String dateStr, boolean useDateTimeMask) {
        DateTime dt = parseFromReadableToDateTime(dateStr, useDateTimeMask);
        // Empty or unparseable input gives an empty string, since the parse returns null.
        String isoStr = parseFromDateTimeToISO(dt, useDateTimeMask);
        return isoStr;
    }

    public static String getDateTimeNowInIso8601()
    {
        DateTime dateTime = DateTime.now();
        return dateTime.toString(ISO8601Format, Locale.getDefault());
    }

    public static DateTime parseFromISOToDateTime(String dateTime)
    {
        return parseFromISOToDateTime(dateTime, true);
    }

    public static DateTime parseFromISOToDateTime(String dateTime, boolean useDateTimeFormat){
        if (dateTime == null)
            return null;

        // The parsed offset fixes the instant, and because the formatter does not keep the parsed
        // offset, the result is in the device's default zone. With useDateTimeFormat false, the
        // date-only pattern yyyy-MM-dd is used.
        DateTimeFormatter isoFormatter = DateTimeFormat.forPattern(useDateTimeFormat ? ISO8601Format : ISO8601DateFormat);
        DateTime dt = null;
        try {
            dt = isoFormatter.parseDateTime(dateTime);
        } catch (IllegalArgumentException exp) {
            Log.e("DateTimeHelper", "cannot parse dateTime: '" + dateTime + "': " + exp.toString());
        }
        return dt;
    }

    public static String parseFromDateTimeToISO(DateTime dateTime, boolean useDateTimeFormat) {
        if (dateTime == null)
        {
            return "";
        }
        // Same instant and zone in the ISO calendar, so the output year is Gregorian whatever
        // chronology the input carried.
        DateTime utcDateTime = new DateTime(dateTime, ISOChronology.getInstanceUTC().withZone(dateTime.getZone()));
        return  utcDateTime.toString(DateTimeFormat.forPattern(useDateTimeFormat ? ISO8601Format : ISO8601DateFormat).withLocale(Locale.getDefault()));
    }

    public static String parseFromDateTimeToReadable(DateTime dateTime, boolean useDateTimeFormat) {
        if (dateTime == null) {
            return "";
        }

        // The chronology is chosen on each call from the current default locale, so a locale
        // change applies from the next call.
        AssembledChronology chronology = Locale.getDefault().getISO3Language().contentEquals("tha") ? BuddhistChronology.getInstance() : GregorianChronology.getInstance();
        return useDateTimeFormat ?
                dateTime.toString(DateTimeFormat.forPattern(getShortDateTimeFormat()).withLocale(Locale.getDefault()).withChronology(chronology).withZone(dateTime.getZone())) :
                dateTime.toString(DateTimeFormat.forPattern(getShortDateFormat()).withLocale(Locale.getDefault()).withChronology(chronology).withZone(dateTime.getZone()));
    }

    public static DateTime parseFromReadableToDateTime(String dateStr, boolean useDateTimeFormat) {
            if (dateStr.isEmpty()) {
                return null;
            }

        AssembledChronology chronology = Locale.getDefault().getISO3Language().contentEquals("tha") ? BuddhistChronology.getInstance() : GregorianChronology.getInstance();
        // withOffsetParsed keeps any zone found in the text; if the text carries no offset, the
        // default zone applies.
        DateTimeFormatter formatterJoda = useDateTimeFormat ?
                DateTimeFormat.forPattern(getShortDateTimeFormat()).withLocale(Locale.getDefault()).withChronology(chronology).withOffsetParsed() :
                DateTimeFormat.forPattern(getShortDateFormat()).withLocale(Locale.getDefault()).withChronology(chronology).withOffsetParsed();

        try {

            // Mismatched text and an unsupported pattern are both caught, printed and turned into
            // a null result.
            return formatterJoda.parseDateTime(dateStr);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }
}
