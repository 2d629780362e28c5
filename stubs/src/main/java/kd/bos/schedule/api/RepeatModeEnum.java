/* Stand-in of the platform: how a scheduler plan repeats. */
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    ByDays, ByWeeks, ByMonths, ByYears
}
