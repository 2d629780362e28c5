/*
 * Plans warning schemes through the test host and checks the jobs and schedule plans stored for
 * them. It covers the cron of each plan for each repeat period, the replacement of a scheme's old
 * job, and the time zone the plans carry. Schemes are inserted over contract scene 30 with a start
 * and end date, then planned by id. Crons are read back through the scheme's job id, and Quartz
 * computes fire times in UTC to show when a cron fires.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronExpression;

import host.Db;
import host.TestData;
import kd.bos.exception.KDBizException;
import kd.bos.service.KDDateUtils;

/** Scheduling a scheme: the job and the cron plans of each repeat period. */
class WarnJobAndPlanServiceTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @BeforeAll
    static void data() throws Exception {
        TestData.load("examples/contract-expiry.sql");
    }

    /** A scheme over the contract scene: id, period, hours, weekday, month days, month weeks, month weekday, year day, cron. */
    private static void scheme(long id, String period, String hours, String weekday, String monthDays, String monthWeeks,
                               String monthWeekday, String yearDay, String cron) {
        Db.update("INSERT INTO T_HRCS_WARNSCHEME (FID, FNUMBER, FNAME, FWARNTYPE, FWARNSCENEID, FENABLE, FLOCALEID, FSTARTDATE, FENDDATE, "
                + "FREPEATPERIOD, FMONITORTIME, FWEEKDAY, FMONTHDAY, FMONTHWEEK, FMONTHWEEKDAY, FYEARDAY, FCUSTOMCRON) "
                + "VALUES (?, ?, 'planned', 'scene', 30, '1', 'zh_CN', '2026-01-01', '2035-12-31', ?, ?, ?, ?, ?, ?, ?, ?)",
                id, "h67_" + id, period, hours, weekday, monthDays, monthWeeks, monthWeekday, yearDay, cron);
    }

    /** The crons of the scheme's plans (stored under its job), by plan number. */
    private static List<String> crons(long id) throws Exception {
        // Planning runs first, so each call replans the scheme, and the plans come back ordered by
        // plan number.
        TestData.start("plan", String.valueOf(id));
        List<String> crons = new ArrayList<>();
        for (Map<String, Object> p : TestData.rows("SELECT P.FCRONEXPRESSION FROM T_SCH_SCHEDULE P JOIN T_HRCS_WARNSCHEME S ON S.FJOBID = P.FJOBID "
                + "WHERE S.FID = ? ORDER BY P.FNUMBER", id)) {
            crons.add((String) p.get("FCRONEXPRESSION"));
        }
        return crons;
    }

    /** The first fire times of a cron after a time, in UTC, as "yyyy-MM-dd EEE HH:mm". */
    private static List<String> fires(String cron, String after, int n) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm", java.util.Locale.ENGLISH);
        in.setTimeZone(UTC);
        out.setTimeZone(UTC);
        CronExpression expression = new CronExpression(cron);
        expression.setTimeZone(UTC);
        List<String> times = new ArrayList<>();
        Date t = in.parse(after);
        // Starting from midnight UTC on the given day, each step asks Quartz for the next fire
        // time strictly after the previous one, giving n consecutive fires.
        for (int i = 0; i < n; i++) {
            t = expression.getNextValidTimeAfter(t);
            times.add(out.format(t));
        }
        return times;
    }

    @Test
    void planningASchemeStoresAJobWithItsParametersWhoseRunRunsTheSchemeAndReplacesTheOldJob() throws Exception {
        scheme(6401, "ByDays", "9", null, null, null, null, null, null);
        // Plans the scheme once so that it has a job, records that job, then plans again.
        crons(6401);
        String oldJob = (String) TestData.rows("SELECT FJOBID FROM T_HRCS_WARNSCHEME WHERE FID = 6401").get(0).get("FJOBID");
        String out = TestData.start("plan", "6401");
        Map<String, Object> scheme = TestData.rows("SELECT FJOBID, FPLANID FROM T_HRCS_WARNSCHEME WHERE FID = 6401").get(0);
        assertTrue(out.contains("cron \"0 0 9 * * ?\""), out);
        // Replanning deletes the old job, and the scheme's plan id is the id of the plan stored
        // under the new job.
        assertEquals(0, TestData.rows("SELECT 1 FROM T_SCH_JOB WHERE FID = ?", oldJob).size());
        assertEquals(scheme.get("FPLANID"), TestData.rows("SELECT FID FROM T_SCH_SCHEDULE WHERE FJOBID = ?", scheme.get("FJOBID")).get(0).get("FID"));
        Db.update("INSERT INTO T_HRCS_RCFIX (FENTRYID, FID, FSEQ, FUSER) VALUES (6402, 6401, 1, 1003)");
        Db.update("INSERT INTO T_HRCS_WARNMSGCONF (FID, FSOURCEID, FCHANNEL, FMSGTITLE, FMSGMAIN) VALUES (6403, 6401, 'msgcenter', '[total] contracts', 'list')");
        long mark = Db.nextId();
        // Running by job id rather than scheme id runs scheme 6401 as a task, and the message
        // reaches receiver 1003 added above.
        String run = TestData.start("run", (String) scheme.get("FJOBID"));
        assertTrue(run.contains("of scheme 6401: Success (Task"), run);
        assertEquals("1003", TestData.rows("SELECT FRECEIVERS FROM T_MSG_MESSAGE WHERE FID > ?", mark).get(0).get("FRECEIVERS"));
    }

    @Test
    void dailyPlansFireAtEachHourSetAndWeeklyPlansOnTheWeekdaysSet() throws Exception {
        scheme(6411, "ByDays", "9,18", null, null, null, null, null, null);
        // The weekdays are stored with surrounding commas, and the cron uses them trimmed; in
        // Quartz numbering 2 and 6 are Monday and Friday.
        scheme(6412, "ByWeeks", "8", ",2,6,", null, null, null, null, null);
        assertEquals(List.of("0 0 9,18 * * ?"), crons(6411));
        assertEquals(List.of("0 0 8 ? * 2,6"), crons(6412));
        assertEquals(List.of("2027-03-01 Mon 08:00", "2027-03-05 Fri 08:00", "2027-03-08 Mon 08:00"), fires("0 0 8 ? * 2,6", "2027-03-01", 3));
    }

    @Test
    void monthlyPlansFireOnTheDaysSetTheLastDayAWeekdayOfAWeekAndOfTheLastWeek() throws Exception {
        scheme(6421, "ByMonths", "9", null, "15,L", "1,L", "2", null, null);
        List<String> crons = crons(6421);
        // Two month days and two month weeks give four plans: L is the last day, 2#1 the first
        // Monday and 2L the last Monday. The last-day plan sorts first by plan number.
        assertEquals(List.of("0 0 9 L * ?", "0 0 9 15 * ?", "0 0 9 ? * 2#1", "0 0 9 ? * 2L"), crons);
        // The last-day plan fires on the 28th in a non-leap February and on the 31st in March.
        assertEquals(List.of("2027-02-28 Sun 09:00", "2027-03-31 Wed 09:00"), fires(crons.get(0), "2027-02-01", 2));
        assertEquals(List.of("2027-02-01 Mon 09:00", "2027-03-01 Mon 09:00"), fires(crons.get(2), "2027-01-31", 2));
        assertEquals(List.of("2027-02-22 Mon 09:00", "2027-03-29 Mon 09:00"), fires(crons.get(3), "2027-02-01", 2));
    }

    @Test
    void yearlyPlansFireOnTheDaySetAndCustomCronsAreKeptUnlessTheyFireMoreThanOnceAMinute() throws Exception {
        // The year day is written month-day, so 3-15 becomes day 15 of month 3.
        scheme(6431, "ByYears", "10", null, null, null, null, "3-15", null);
        scheme(6432, "ByCustomCron", null, null, null, null, null, null, "0 30 8 ? * MON-FRI");
        // A step of 0/30 seconds fires twice a minute, so planning this scheme throws.
        scheme(6433, "ByCustomCron", null, null, null, null, null, null, "0/30 * * * * ?");
        assertEquals(List.of("0 0 10 15 3 ?"), crons(6431));
        assertEquals(List.of("0 30 8 ? * MON-FRI"), crons(6432));
        assertThrows(KDBizException.class, () -> TestData.start("plan", "6433"));
    }

    @Test
    void aSchemesTimeZoneGoesToItsPlansWhichFireOnItsDaysAndHoursThere() throws Exception {
        TestData.load("examples/schedule.sql");
        String zone = System.getProperty(KDDateUtils.TIMEZONE_PROPERTY);
        // Fire times print in the system time zone, set here to Shanghai, while the schemes carry
        // Honolulu. The 18-hour difference moves Monday 9:00 and 18:00 there to Tuesday 03:00 and
        // 12:00 here.
        System.setProperty(KDDateUtils.TIMEZONE_PROPERTY, "Asia/Shanghai");
        try {
            String weekly = TestData.start("plan", "6208");
            assertTrue(weekly.contains("cron \"0 0 9,18 ? * 2\" in Pacific/Honolulu from 2031-03-01 00:00:00")
                    && weekly.contains("fires 2031-03-04 Tue 03:00, 2031-03-04 Tue 12:00, 2031-03-11 Tue 03:00"), weekly);
            assertEquals(List.of("0 0 9,18 3 3 ?"), crons(6209));
            String monthly = TestData.start("plan", "6210");
            // The last-day plan at 21:00 in Honolulu fires at 15:00 on the 1st of the next month
            // in Shanghai.
            assertTrue(monthly.contains("cron \"0 0 21 L * ?\" in Pacific/Honolulu") && monthly.contains("fires 2031-04-01 Tue 15:00, 2031-05-01")
                    && monthly.contains("cron \"0 0 21 15,31 * ?\" in Pacific/Honolulu"), monthly);
            String firstMonday = TestData.start("plan", "6211");
            // A first-Monday fire at 17:00 in Honolulu is Tuesday 11:00 in Shanghai, so the
            // printed weekday differs from the cron's.
            assertTrue(firstMonday.contains("cron \"0 0 17 ? * 2#1\" in Pacific/Honolulu")
                    && firstMonday.contains("fires 2031-03-04 Tue 11:00, 2031-04-08 Tue 11:00"), firstMonday);
        } finally {
            // The previous zone property is restored, or cleared if there was none, so later tests
            // keep their own zone.
            if (zone == null) {
                System.clearProperty(KDDateUtils.TIMEZONE_PROPERTY);
            } else {
                System.setProperty(KDDateUtils.TIMEZONE_PROPERTY, zone);
            }
        }
    }
}
