/* Stand-in of the platform: the HR layer's date parsing, formatting and day arithmetic. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.service.KDDateUtils;

public final class HRDateTimeUtils {
    private static final ThreadLocal<Map<String, SimpleDateFormat>> FORMATS = ThreadLocal.withInitial(HashMap::new);

    private HRDateTimeUtils() {
    }

    /** Midnight of today in the system time zone. */
    public static Date getSysTimeZoneToday() {
        Calendar c = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getNowDateTime() {
        return new Date();
    }

    /**
     * The current date and time as the user sees it. Users carry no time zone of their own here,
     * so every user sees the system time zone, and that is the current instant.
     */
    public static Date curUserDateBos(Long userId) {
        return new Date();
    }

    public static String format(Date date, String pattern, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(timeZone == null ? KDDateUtils.getSysTimeZone() : timeZone);
        return f.format(date);
    }

    /** Formats in the system time zone, with a formatter kept per pattern and thread. */
    public static String formatCache(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return formatter(pattern).format(date);
    }

    /** Parses the text with the pattern in the system time zone. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(KDDateUtils.getSysTimeZone());
        f.setLenient(false);
        return f.parse(text.trim());
    }

    /** The date moved by that many calendar days in the system time zone (negative moves back). */
    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, Math.toIntExact(days));
        return c.getTime();
    }

    private static SimpleDateFormat formatter(String pattern) {
        TimeZone zone = KDDateUtils.getSysTimeZone();
        SimpleDateFormat f = FORMATS.get().computeIfAbsent(pattern, SimpleDateFormat::new);
        if (!zone.equals(f.getTimeZone())) {
            f.setTimeZone(zone);
        }
        return f;
    }
}
