/*
 * Stand-in of the platform: the system's clock and time zone. The time zone is the setting
 * "warn.timezone" (a Java time-zone id), else the JVM's default.
 */
package kd.bos.service;

import java.util.Date;
import java.util.TimeZone;

public final class KDDateUtils {
    public static final String TIMEZONE_PROPERTY = "warn.timezone";

    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }

    public static TimeZone getSysTimeZone() {
        String id = System.getProperty(TIMEZONE_PROPERTY);
        return id == null || id.trim().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id.trim());
    }
}
