/*
 * Stand-in of the platform: a scheduler plan, a plain bean: when a job runs (a cron expression
 * between a start and an end) in a time zone: timeZoneId, the id of a T_INTE_TIMEZONE row (0: the system
 * time zone). The cron's hours and days and the start and end times are meant in that zone.
 */
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {
    private String jobId;
    private String number;
    private String name;
    private int period;
    private RepeatModeEnum repeatMode;
    private Calendar startTime;
    private Calendar endTime;
    private boolean enable;
    private String cronExpression;
    private String daysExp;
    private String weekdaysExp;
    private long timeZoneId;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public RepeatModeEnum getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getDaysExp() {
        return daysExp;
    }

    public void setDaysExp(String daysExp) {
        this.daysExp = daysExp;
    }

    public String getWeekdaysExp() {
        return weekdaysExp;
    }

    public void setWeekdaysExp(String weekdaysExp) {
        this.weekdaysExp = weekdaysExp;
    }

    public long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
}
