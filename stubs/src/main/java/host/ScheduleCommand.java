/*
 * The start's scheduler part: the task records it makes when it runs a task, and the commands
 *   plan SCHEMEID    what saving a scheme does: WarnJobAndPlanService.createJobAndPlan, then the scheme is saved;
 *                    prints the job and its plans, each with its next fire times (computed in the plan's time zone)
 *                    in the system time zone
 *   run JOBID [Task|Manual|PokeTest]
 *                    what the scheduler does when a plan fires: the job's task class, by its stored name, runs
 *                    with the job's stored parameters as the job's user
 *   retry            the retry task of throttled runs (MsgConcurrencyRetryTask); prints the new runs and the
 *                    limit status of today's throttled runs afterwards
 * A task record (T_SCH_TASK) is made for every task the start runs; the records a task wrote progress or custom
 * data to are printed after the run, with the workbook behind a download URL.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.quartz.CronExpression;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.plan.MsgConcurrencyRetryTask;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.plan.WarnJobAndPlanService;

final class ScheduleCommand {
    private static final int FIRE_TIMES = 4;

    private final WarnHost host;
    private final PrintStream out;

    ScheduleCommand(WarnHost host, PrintStream out) {
        this.host = host;
        this.out = out;
    }

    /** Whether a run names a job: job ids are not numbers, scheme ids are. */
    static boolean isJob(String[] args) {
        return args.length > 1 && !args[1].trim().matches("-?\\d+");
    }

    void plan(String[] args) {
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: plan SCHEMEID");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnscheme");
        DynamicObject scheme = helper.loadSingle(Long.valueOf(args[1].trim()));
        if (scheme == null) {
            throw new IllegalArgumentException("no scheme " + args[1]);
        }
        WarnJobAndPlanService.getInstance().createJobAndPlan(scheme);
        helper.saveOne(scheme);
        out.println("scheme " + scheme.getPkValue() + " " + scheme.getString("number") + " (" + scheme.getString("repeatperiod")
                + "): job " + scheme.getString("jobid") + ", plans " + scheme.getString("planid"));
        for (Map<String, Object> job : Db.query("SELECT * FROM T_SCH_JOB WHERE FID = ?", scheme.getString("jobid"))) {
            out.println("job " + job.get("FID") + " " + job.get("FNUMBER") + " runs " + job.get("FTASKCLASSNAME") + " as user "
                    + job.get("FRUNBYUSERID") + " with " + job.get("FPARAMS"));
        }
        TimeZone zone = KDDateUtils.getSysTimeZone();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm", Locale.ENGLISH);
        format.setTimeZone(zone);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map<String, Object> plan : Db.query("SELECT * FROM T_SCH_SCHEDULE WHERE FJOBID = ? ORDER BY FNUMBER", scheme.getString("jobid"))) {
            TimeZone planZone = planZone(plan.get("FTIMEZONEID"));
            out.println("plan " + plan.get("FID") + " " + plan.get("FNUMBER") + (plan.get("FREPEATMODE") == null ? "" : " " + plan.get("FREPEATMODE"))
                    + " cron \"" + plan.get("FCRONEXPRESSION") + "\" in " + planZone.getID() + " from " + day.format(plan.get("FSTARTTIME")) + " to "
                    + day.format(plan.get("FENDTIME")) + ("1".equals(plan.get("FENABLE")) ? "" : ", disabled"));
            List<String> times = new ArrayList<>();
            for (Date d : fireTimes((String) plan.get("FCRONEXPRESSION"), inZone((Date) plan.get("FSTARTTIME"), planZone),
                    inZone((Date) plan.get("FENDTIME"), planZone), planZone)) {
                times.add(format.format(d));
            }
            out.println("  fires " + (times.isEmpty() ? "never" : String.join(", ", times)) + " (" + zone.getID() + ")");
        }
    }

    /** The time zone of a plan: its T_INTE_TIMEZONE row's (a Java time-zone id), the system's for 0. */
    private static TimeZone planZone(Object zoneId) {
        if (zoneId == null || ((Number) zoneId).longValue() == 0L) {
            return KDDateUtils.getSysTimeZone();
        }
        List<Map<String, Object>> zones = Db.query("SELECT FNUMBER FROM T_INTE_TIMEZONE WHERE FID = ?", zoneId);
        if (zones.isEmpty()) {
            throw new IllegalStateException("no time zone " + zoneId + " in T_INTE_TIMEZONE");
        }
        return TimeZone.getTimeZone(ZoneId.of((String) zones.get(0).get("FNUMBER")));
    }

    /** A stored date and time (a wall-clock time, read as the JVM's zone shows it) as the instant it is in the zone. */
    private static Date inZone(Date wallClock, TimeZone zone) {
        return wallClock == null ? null
                : Date.from(LocalDateTime.ofInstant(wallClock.toInstant(), ZoneId.systemDefault()).atZone(zone.toZoneId()).toInstant());
    }

    /** The next fire times of a plan from now (or its start, if later) up to its end, in the zone. */
    static List<Date> fireTimes(String cron, Date start, Date end, TimeZone zone) {
        List<Date> times = new ArrayList<>();
        try {
            CronExpression expression = new CronExpression(cron);
            expression.setTimeZone(zone);
            Date now = new Date();
            Date t = start != null && start.after(now) ? new Date(start.getTime() - 1000) : now;
            while (times.size() < FIRE_TIMES && (t = expression.getNextValidTimeAfter(t)) != null && (end == null || !t.after(end))) {
                times.add(t);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("stored cron " + cron + " does not parse", e);
        }
        return times;
    }

    void runJob(String[] args) {
        List<Map<String, Object>> jobs = Db.query("SELECT * FROM T_SCH_JOB WHERE FID = ?", args[1].trim());
        if (jobs.isEmpty()) {
            throw new IllegalArgumentException("no job " + args[1]);
        }
        Map<String, Object> job = jobs.get(0);
        Map<String, Object> params = new HashMap<>();
        if (job.get("FPARAMS") != null) {
            params.putAll(JSON.parseObject((String) job.get("FPARAMS")));
        }
        if (args.length > 2) {
            params.put("operationType", args[2]);
        }
        RequestContext context = RequestContext.get();
        long user = context.getCurrUserId();
        if (job.get("FRUNBYUSERID") != null) {
            context.setCurrUserId(((Number) job.get("FRUNBYUSERID")).longValue());
        }
        long mark = Db.nextId();
        try {
            runTask(WarnHost.newTask((String) job.get("FTASKCLASSNAME")), params, (String) job.get("FID"));
        } finally {
            context.setCurrUserId(user);
        }
        host.printRun(mark);
    }

    void retry() {
        Date today = new DateTime().withTimeAtStartOfDay().toDate();
        List<Map<String, Object>> throttled = Db.query("SELECT FID FROM T_HRCS_EARLYWARN_LOG WHERE FSTARTTIME >= ? AND FLIMITSTATUS = '0' ORDER BY FID", today);
        long mark = Db.nextId();
        runTask(new MsgConcurrencyRetryTask(), new HashMap<>(), null);
        host.printRun(mark);
        out.println("throttled runs of today before the retry: " + throttled.size());
        for (Map<String, Object> log : throttled) {
            out.println("  run log " + log.get("FID") + ": limit status now "
                    + Db.query("SELECT FLIMITSTATUS FROM T_HRCS_EARLYWARN_LOG WHERE FID = ?", log.get("FID")).get(0).get("FLIMITSTATUS"));
        }
    }

    /**
     * Runs a task as the scheduler does: a task record (its id the next number of the id sequence), the task id,
     * the parameters, the request context; the record ends COMPLETED, or FAILED when the task throws.
     */
    static String runTask(AbstractTask task, Map<String, Object> params, String jobId) {
        String taskId = String.valueOf(Db.nextId());
        Db.update("INSERT INTO T_SCH_TASK (FID, FJOBID, FTASKCLASSNAME, FSTATUS, FSTARTTIME) VALUES (?, ?, ?, 'RUNNING', ?)", taskId, jobId,
                task.getClass().getName(), new Date());
        task.setTaskId(taskId);
        String status = "FAILED";
        try {
            task.execute(RequestContext.get(), params);
            status = "COMPLETED";
        } finally {
            Db.update("UPDATE T_SCH_TASK SET FSTATUS = ?, FENDTIME = ? WHERE FID = ?", status, new Date(), taskId);
        }
        return taskId;
    }

    /** The task records since the mark that a task reported to, with the workbook of a download URL. */
    static void printTasks(PrintStream out, long mark) {
        for (Map<String, Object> task : Db.query("SELECT * FROM T_SCH_TASK WHERE CAST(FID AS BIGINT) > ? "
                + "AND (FPROGRESS IS NOT NULL OR FCUSTOMDATA IS NOT NULL) ORDER BY CAST(FID AS BIGINT)", mark)) {
            out.println("task " + task.get("FID") + " (" + task.get("FSTATUS") + "): progress " + task.get("FPROGRESS") + ", " + task.get("FDESC"));
            Map<String, Object> data = task.get("FCUSTOMDATA") == null ? new TreeMap<>()
                    : new TreeMap<>(JSON.parseObject((String) task.get("FCUSTOMDATA")));
            for (Map.Entry<String, Object> e : data.entrySet()) {
                out.println("  " + e.getKey() + ": " + e.getValue());
            }
            if (data.get("downloadurl") != null) {
                printWorkbook(out, String.valueOf(data.get("downloadurl")));
            }
        }
    }

    private static void printWorkbook(PrintStream out, String url) {
        Path file = TempFileCache.resolve(url.split("\\?", 2)[0]);
        out.println("  file " + file + ":");
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                out.println("    sheet " + sheet.getSheetName() + " (" + (sheet.getLastRowNum() + 1) + " rows)");
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (int i = 0; i < row.getLastCellNum(); i++) {
                        Cell cell = row.getCell(i);
                        cells.add(cell == null ? "" : formatter.formatCellValue(cell).replace("\n", " / "));
                    }
                    out.println("      " + String.join(" | ", cells));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("the file of " + url + " does not open as a workbook: " + e.getMessage(), e);
        }
    }
}
