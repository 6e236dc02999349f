package com.tellanor.droid.utils.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers working on formatted date strings.
 */
public class DateFormatUtils {

    private DateFormatUtils() {
    }

    /**
     * Parses the date with the given pattern into a Calendar of the default time zone. Fields the
     * pattern lacks stay zero, so a "yyyy-MM-dd" date is that day's midnight and equals a
     * GregorianCalendar built from the same year, month and day.
     *
     * @return the calendar, or null when the date does not match the pattern.
     */
    public static Calendar getCalendarInstanceFromFormatedDate(String format, String date) {
        try {
            Date parsedDate = new SimpleDateFormat(format, Locale.US).parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            return calendar;
        } catch (ParseException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Today's date in the given pattern.
     */
    public static String getCurrentDateInFormat(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }
}
