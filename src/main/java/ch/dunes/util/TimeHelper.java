package ch.dunes.util;

import ch.dunes.log.IgnoredException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeHelper {

    /**
     * One formatter per thread, because a SimpleDateFormat cannot be shared between threads. The Z
     * zone offset in the pattern lets dateFromString recover the same instant that stringFromDate
     * wrote.
     */
    private static ThreadLocal<DateFormat> s_dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected synchronized DateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMddHHmmssZ");
        }
    };

    /**
     * Return the give time in milliseconds in a dd hh:mm:ss.s string with proper science unit.
     *
     * @param milisecond
     * @param showMili
     * @param showZero
     * @return
     */
    public static String formatDuration(final long milisecond, final boolean showMili, final boolean showZero) {
        StringBuffer buffer = new StringBuffer();
        // Integer division truncates toward zero, so only -1000 ms or less is reported as N/A.
        long val = milisecond / 1000L;
        if (val < 0) {
            return "N/A";
        }
        // The string is built right to left: the seconds suffix goes in first and each larger unit
        // is inserted in front of it.
        if (showMili) {
            long mili = milisecond % 1000;
            String miliString = mili + "";
            while (miliString.length() < 3) {
                miliString = "0" + miliString;
            }
            buffer.append("." + miliString + "s");
        } else {
            buffer.append("s");
        }
        long time = val;

        int sec = (int) (time % 60);
        time -= sec;
        time /= 60;
        // A unit is shown when it or any larger unit is non-zero, so leading zero units are
        // dropped unless showZero is set. Example: 90061500 ms with showMili gives "1d 01h 01m
        // 01.500s". 0 ms with neither flag gives just "s".
        if ((sec != 0) || (time != 0) || showZero) {
            if (sec < 10) {
                // The seconds take no suffix of their own because the buffer already starts with
                // "s" or ".mmms".
                buffer.insert(0, "0" + sec);
            } else {
                buffer.insert(0, sec + "");
            }
        }

        int min = (int) (time % 60);
        time -= min;
        time /= 60;
        if ((min != 0) || (time != 0) || showZero) {
            if (min < 10) {
                buffer.insert(0, "0" + min + "m ");
            } else {
                buffer.insert(0, min + "m ");
            }
        }

        int h = (int) (time % 24);
        time -= h;
        time /= 24;
        if ((h != 0) || (time != 0) || showZero) {
            if (h < 10) {
                buffer.insert(0, "0" + h + "h ");
            } else {
                buffer.insert(0, h + "h ");
            }
        }

        int d = (int) time;
        if ((d != 0) || showZero) {
            buffer.insert(0, d + "d ");
        }
        return buffer.toString();
    }

    /**
     * Return the full date representation for this date (ex 10 décembre 1970, 15:17:55).
     *
     * @param value
     * @return
     */
    public static String formatFullDate(final java.util.Date value) {
        if (value != null) {
            // Uses the default locale and time zone. A null date gives null.
            return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.FULL).format(value);
        }
        return null;
    }

    /**
     * Return a string formatted for a log at the given date: the short date followed by the time (HH:mm:ss).
     *
     * @param value
     * @return
     */
    public static String formatLogDate(final long value) {
        // New formatters on each call, because DateFormat instances are not thread-safe.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        return dateFormat.format(value) + ' ' + timeFormat.format(value);
    }

    /**
     * Return a formated date.
     * <p>
     * if the date is today, then only the time will be mentionned (HH:mm:ss) otherwise the short date
     * followed by the time (HH:mm) will be displayed.
     * </p>
     *
     * @param value
     * @return
     */
    public static String formatDate(final java.util.Date value) {
        if (value != null) {
            return formatDate(value.getTime());
        }
        return null;
    }

    /**
     * See formatDate(Date). The given value is the time in mS since the epoch (egal to new Date(0)).
     *
     * @param value
     * @return
     */
    public static String formatDate(final long value) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(value);

        String dateString = "";
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        // Today gives "HH:mm:ss". Any other day gives the short date, two spaces, then "HH:mm".
        if (!sameDate(now, calendar)) {
            timeFormat = new SimpleDateFormat("HH:mm");
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            dateString = dateFormat.format(calendar.getTime()) + "  ";
        }

        return dateString + timeFormat.format(calendar.getTime());
    }

    /**
     * Check whether both calendars fall on the same day in the default time zone.
     *
     * @param aCalendar
     * @param bCalendar
     * @return
     */
    public static boolean sameDate(final Calendar aCalendar, final Calendar bCalendar) {
        // Work on clones so the setTimeZone calls below leave the caller's calendars unchanged.
        Calendar a = ((Calendar) aCalendar.clone());
        Calendar b = ((Calendar) bCalendar.clone());
        a.setTimeZone(TimeZone.getDefault());
        b.setTimeZone(TimeZone.getDefault());
        return ((a.get(Calendar.YEAR) == b.get(Calendar.YEAR)) && (a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)));
    }

    /**
     * Rebuild a date from it's string representation.
     * See TimeHelper.stringFromDate
     * @param value
     * @return
     */
    public static Date dateFromString(final String value) {
        Date date = null;
        // Null or empty input gives null without trying to parse.
        if ((value != null) && (value.length() > 0)) {
            try {
                // A parse failure is logged as ignored and also gives null, so callers have to
                // handle null.
                date = s_dateFormat.get().parse(value);
            } catch (ParseException e) {
                // we do not throw an exception
                // we simply return a null date
                IgnoredException.ignore("TimeHelper.dateFromString : ERROR", e);
                date = null;
            }
        }
        return date;
    }

    /**
     * Format a Date or a Calendar in the format read by dateFromString.
     *
     * @param d
     * @return
     */
    public static String stringFromDate(final Object d) {
        // Any other type, including null, gives null.
        if (d instanceof Date) {
            return s_dateFormat.get().format((Date) d);
        } else if (d instanceof Calendar) {
            return s_dateFormat.get().format(((Calendar) d).getTime());
        }
        return null;
    }

    /**
     * Return the GMT time in the local time.
     *
     * @param gmt
     * @return
     */
    public static long gmtToLocal(final long gmt) {
        TimeZone local = TimeZone.getDefault();
        // The offset is taken at that instant, so daylight saving time in force then is included.
        return gmt + local.getOffset(gmt);
    }

    /**
     * Return the local time in the GMT time.
     *
     * @param localTime
     * @return
     */
    public static long localToGmt(final long localTime) {
        TimeZone local = TimeZone.getDefault();
        // Subtracting the raw offset first gives an approximate UTC instant, and the zone's offset
        // at that instant then adds any DST. Example for UTC+1 with +1 DST: local 14:00 in summer
        // becomes 13:00, where the offset is 2h, so the result is 12:00 UTC.
        return localTime - local.getOffset(localTime - local.getRawOffset());
    }

    /**
     * Wrapper around gmtToLocal(long) for backward compatibility.
     *
     * @param date
     * @return
     */
    public static Date convertGmtToLocal(final Date date) {
        // A null date throws NullPointerException.
        long time = TimeHelper.gmtToLocal(date.getTime());
        return new Date(time);
    }

    /**
     * Wrapper around localToGmt(long) for backward compatibility.
     *
     * @param date
     * @return
     */
    public static Date convertLocalToGmt(final Date date) {
        long time = TimeHelper.localToGmt(date.getTime());
        return new Date(time);
    }
}
