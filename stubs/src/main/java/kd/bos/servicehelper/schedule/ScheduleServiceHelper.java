/*
 * Stand-in of the platform: the scheduler's jobs and plans, stored as rows of the platform tables T_SCH_JOB and
 * T_SCH_SCHEDULE (see platform_schema.sql). A job keeps the id it is given (a new UUID when it has none); a plan gets a
 * new UUID. A plan is refused unless its cron expression is one Quartz accepts; it is stored with its time zone, and its
 * start and end times as the wall-clock times of their calendars, which are meant in that zone. Deleting an id that is
 * not stored does nothing.
 */
package kd.bos.servicehelper.schedule;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import org.quartz.CronExpression;

import host.Db;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public final class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    /** Stores the job; returns its id. */
    public static String createJob(JobInfo jobInfo) {
        String id = jobInfo.getId() == null || jobInfo.getId().isEmpty() ? UUID.randomUUID().toString() : jobInfo.getId();
        jobInfo.setId(id);
        Db.update("INSERT INTO T_SCH_JOB (FID, FNUMBER, FNAME, FAPPID, FJOBTYPE, FTASKCLASSNAME, FRUNBYUSERID, FRUNBYLANG, FENABLE, FPARAMS) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, jobInfo.getNumber(), jobInfo.getName(), jobInfo.getAppId(),
                jobInfo.getJobType() == null ? null : jobInfo.getJobType().name(), jobInfo.getTaskClassname(), jobInfo.getRunByUserId(),
                jobInfo.getRunByLang() == null ? null : jobInfo.getRunByLang().name(), jobInfo.isEnable(),
                jobInfo.getParams() == null ? null : JSON.toJSONString(jobInfo.getParams()));
        return id;
    }

    /** Stores the plan; returns its id. */
    public static String createPlan(PlanInfo planInfo) {
        String cron = planInfo.getCronExpression();
        if (cron == null || !CronExpression.isValidExpression(cron)) {
            throw new KDBizException("plan " + planInfo.getNumber() + " has no valid cron expression: " + cron);
        }
        String id = UUID.randomUUID().toString();
        Db.update("INSERT INTO T_SCH_SCHEDULE (FID, FJOBID, FNUMBER, FNAME, FPERIOD, FREPEATMODE, FSTARTTIME, FENDTIME, FENABLE, "
                        + "FCRONEXPRESSION, FDAYSEXP, FWEEKDAYSEXP, FTIMEZONEID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id,
                planInfo.getJobId(), planInfo.getNumber(), planInfo.getName(), planInfo.getPeriod(),
                planInfo.getRepeatMode() == null ? null : planInfo.getRepeatMode().name(), wallClock(planInfo.getStartTime()),
                wallClock(planInfo.getEndTime()), planInfo.isEnable(), cron, planInfo.getDaysExp(), planInfo.getWeekdaysExp(),
                planInfo.getTimeZoneId());
        return id;
    }

    /** The date and time a calendar shows in its own zone. */
    private static Timestamp wallClock(Calendar time) {
        return time == null ? null : Timestamp.valueOf(LocalDateTime.ofInstant(time.toInstant(), time.getTimeZone().toZoneId()));
    }

    public static void deleteJob(String jobId) {
        Db.update("DELETE FROM T_SCH_JOB WHERE FID = ?", jobId);
    }

    public static void deletePlan(String planId) {
        Db.update("DELETE FROM T_SCH_SCHEDULE WHERE FID = ?", planId);
    }
}
