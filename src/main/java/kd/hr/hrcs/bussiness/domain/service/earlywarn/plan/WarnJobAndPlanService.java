/*
 * Turns an early-warning scheme record into a scheduler job plus one or more cron-driven plans,
 * and writes the resulting job and plan ids back onto that record. The entry point first deletes
 * the job and plans the record already references. It then creates a job that carries the scheme,
 * scene and business-object ids as parameters. Next it builds plans for the repeat period: daily,
 * weekly, monthly, yearly or a user-supplied cron. When PlanInfo has no time-zone support, the
 * daily, weekly, monthly and yearly cron expressions shift hours and days by the gap between the
 * system zone and the chosen zone. Each period branch also clears the record fields that belong to
 * other periods, so the record keeps only the settings that produced its plans.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnRepeatPeriodEnum;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Holds no per-call state apart from the shared parser, so the single instance from getInstance
 * serves every caller; the private constructor stops other code from creating more.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnJobAndPlanService implements WarnSchemeFieldConstants {
    private static final Log LOGGER = LogFactory.getLog(WarnJobAndPlanService.class);

    /**
     * Cron-utils parser for the Quartz cron dialect, shared by all calls; checkCron uses it as the
     * syntax check that runs before Quartz computes fire times.
     */
    private static CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private WarnJobAndPlanService() {
    }

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance hands other
     * threads a fully constructed instance.
     */
    private static volatile WarnJobAndPlanService service = null;

    /**
     * The job number is this prefix followed by the scheme number, e.g. scheme number WS01 gives
     * hr_ew_job_WS01.
     */
    private final static String JOB_NUMBER_PREFIX = "hr_ew_job_";

    /**
     * The plan number is this prefix plus the scheme number; extra monthly plans also get _0, _1
     * and so on from copyPlanInfo.
     */
    private final static String PLAN_NUMBER_PREFIX = "hr_ew_plan_";

    private static final String APP = "hrcs";

    /**
     * The unsynchronized read skips the lock once the instance exists, and the second check inside
     * the lock stops two threads that both saw null from each building one.
     */
    public static WarnJobAndPlanService getInstance() {
        if (service == null) {
            synchronized (WarnJobAndPlanService.class) {
                if (service == null) {
                    service = new WarnJobAndPlanService();
                }
            }
        }
        return service;
    }

    /**
     * Localized prefix placed before job_ and plan_ in the names of the created job and plans.
     */
    protected String getNamePreFix() {
        return ResManager.loadKDString("HR预警", "WarnJobAndPlanService_1", "hrmp-hrcs-business", new Object[0]);
    }

    /**
     * Class the scheduler job runs; it receives the parameter map built in createJob.
     */
    protected String getTaskClassName() {
        return EarlyWarningTask.class.getName();
    }

    /**
     * Order matters: old schedules go first so the record's jobid and planid can be overwritten,
     * and the job is created before the plans because every plan needs the job id. Any failure is
     * logged and rethrown as KDBizException with the original message, so callers see a single
     * exception type.
     */
    public void createJobAndPlan(DynamicObject dynamicObject) {
        try {
            // 删除原来的定时任务和定时计划
            removeOldJobAndPlan(dynamicObject);
            // 创建定时任务时设置了作业参数，并且将定时任务id设到了预警方案对象上
            String jobId = createJob(dynamicObject);
            // 创建定时计划，并且将定时计划id设到了预警方案对象上
            createPlan(dynamicObject, jobId);
        } catch (Exception exp) {
            LOGGER.error("createJobAndPlan error: {}", exp.getMessage());
            LOGGER.error(exp);
            throw new KDBizException(exp.getMessage());
        }
    }

    /**
     * Reads the ids stored on the record by an earlier run. planid may hold several comma-joined
     * ids, as monthly schemes produce. The trailing comma that createPlan leaves does no harm,
     * because String.split drops trailing empty strings. The record fields are not cleared here;
     * the create steps overwrite them.
     */
    public void removeOldJobAndPlan(DynamicObject dynamicObject) {
        String oldPlanId = dynamicObject.getString("planid");
        if (StringUtils.isNotEmpty(oldPlanId)) {
            String[] planIds = oldPlanId.split(",");
            if (planIds != null) {
                for (String planId: planIds) {
                    ScheduleServiceHelper.deletePlan(planId);
                }
            }
        }

        String oldJobId = dynamicObject.getString("jobid");
        if (StringUtils.isNotEmpty(oldJobId)) {
            ScheduleServiceHelper.deleteJob(oldJobId);
        }
    }

    /**
     * Builds a business-type job for app hrcs that runs as the current user in the current
     * language. Its parameters are the scheme id as a string, the scene id (0 when no scene is
     * set) and the business object's primary key (empty string when none). The locally generated
     * UUID goes into the record's jobid, while createPlan receives the id returned by
     * ScheduleServiceHelper.createJob.
     */
    private String createJob(DynamicObject dynamicObject) {
        //根据方案编号生成编号
        String schemeNumber = dynamicObject.getString("number");
        String schemeName = dynamicObject.getString("name");
        String jobNumber = JOB_NUMBER_PREFIX + schemeNumber;
        JobInfo jobInfo = new JobInfo();
        String jobId = UUID.randomUUID().toString();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(APP);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskClassname(getTaskClassName());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(getNamePreFix()+"job_"+schemeName);
        jobInfo.setId(jobId);
        jobInfo.setNumber(jobNumber);
        jobInfo.setEnable(true);
        Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(1);
        Long schemeId = dynamicObject.getLong("id");
        mapParam.put("warnSchemeId", String.valueOf(schemeId));
        DynamicObject warn_scene = dynamicObject.getDynamicObject("warnscene");
        mapParam.put("warnSceneId", warn_scene == null ? 0L : warn_scene.getLong("id"));
        DynamicObject warnBizObjDy = dynamicObject.getDynamicObject("warnbizobj");
        mapParam.put("warnBizObjId", warnBizObjDy == null ? "" : warnBizObjDy.getPkValue());
        jobInfo.setParams(mapParam);
        dynamicObject.set("jobid", jobId);
        return ScheduleServiceHelper.createJob(jobInfo);
    }

    /**
     * Fills a base PlanInfo shared by every period and detects whether PlanInfo supports time
     * zones. The period-specific method then sets the repeat mode and the cron expression. Monthly
     * schemes may yield several plans, so that branch creates them itself and returns early; every
     * other branch falls through and creates exactly one plan. An unrecognised repeatperiod
     * reaches creation with no cron expression set.
     */
    private void createPlan(DynamicObject dynamicObject, String jobId) {
        //根据方案编号生成编号
        String schemeNumber = dynamicObject.getString("number");
        String schemeName = dynamicObject.getString("name");
        Date startDate = dynamicObject.getDate("startdate");
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(startDate);
        Date endDate = dynamicObject.getDate("enddate");
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(endDate);

        //时区
        DynamicObject timeZone = dynamicObject.getDynamicObject("timezone");

        String planNumber = PLAN_NUMBER_PREFIX + schemeNumber;
        PlanInfo planInfo = new PlanInfo();
        planInfo.setPeriod(1);
        planInfo.setJobId(jobId);
        planInfo.setNumber(planNumber);
        planInfo.setName(getNamePreFix()+"plan_"+schemeName);
        // 将结束时间秒数设置到最大
        endTime.add(Calendar.HOUR_OF_DAY, 23);
        endTime.add(Calendar.MINUTE, 59);
        endTime.add(Calendar.SECOND, 59);
        planInfo.setStartTime(startTime);
        planInfo.setEndTime(endTime);
        planInfo.setEnable(dynamicObject.getBoolean("enable"));

        // 判断版本是否是最新版本
        Boolean enableNewVersion;
        // 新版本是否要处理时区，影响预警计划的cron表达式和预警日期
        try {
            // 假如有这个字段代表是最新版需要处理时区
            planInfo.getClass().getDeclaredField("timeZoneId");
            // If the setter exists, the chosen zone's id (if one is chosen) is handed to the scheduler and
            // enableNewVersion becomes true, which tells the cron builders not to shift hours or
            // days themselves. A missing field or method, or a failed invoke, falls back to false,
            // and the builders then shift hours and days manually.
            Method method = planInfo.getClass().getDeclaredMethod("setTimeZoneId", long.class);
            if (timeZone != null) {
                method.invoke(planInfo, timeZone.getLong("id"));
            }
            enableNewVersion = Boolean.TRUE;
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            enableNewVersion = Boolean.FALSE;
        }

        // 计划运行范围
        String repeatPeriod = dynamicObject.getString("repeatperiod");
        if (WarnRepeatPeriodEnum.ByDays.getPeriod().equals(repeatPeriod)) {
            planInfo.setRepeatMode(RepeatModeEnum.ByDays);
            processMonitorTimeByDay(planInfo, dynamicObject, enableNewVersion);
        } else if (WarnRepeatPeriodEnum.ByWeeks.getPeriod().equals(repeatPeriod)) {
            processWeekPlan(planInfo, dynamicObject, enableNewVersion);
        } else if (WarnRepeatPeriodEnum.ByMonths.getPeriod().equals(repeatPeriod)) {
            List<PlanInfo> planInfoList = processMonthPlan(planInfo, dynamicObject, enableNewVersion);
            // Plan ids are joined with commas, leaving a trailing one, e.g. two plans give
            // idA,idB,. When processMonthPlan returns null, no plan is created and planid is not
            // written.
            if (planInfoList != null) {
                StringBuilder sbPlanId = new StringBuilder();
                for (PlanInfo planInfoMonth : planInfoList) {
                    String planId = ScheduleServiceHelper.createPlan(planInfoMonth);
                    sbPlanId.append(planId);
                    sbPlanId.append(",");
                }
                dynamicObject.set("planid", sbPlanId.toString());
            }
            // 月份多次创建定时计划的处理
            return;
        } else if (WarnRepeatPeriodEnum.ByYears.getPeriod().equals(repeatPeriod)) {
            processYearPlan(planInfo, dynamicObject, enableNewVersion);
        } else if (WarnRepeatPeriodEnum.ByCustomCron.getPeriod().equals(repeatPeriod)) {
            processCustomCronPlan(planInfo, dynamicObject, enableNewVersion);
        }
        String planId = ScheduleServiceHelper.createPlan(planInfo);
        dynamicObject.set("planid", planId);
    }

    /**
     * 计算时区和本地的时间差值
     */
    private int calculateDayDifByTimeZone(DynamicObject dynamicObject, Boolean enableNewVersion) {
        // Returns -1, 0 or 1, the day change caused by converting the monitor hour with the zone
        // difference. It is computed only in manual-shift mode; with time-zone support, or with no
        // zone chosen, it is always 0. The first hour of monitortime decides, e.g. 20 (or 20,9)
        // with a difference of 8 gives 28, past 23, so 1; 3 with -5 gives -2, so -1.
        String monitorTime = dynamicObject.getString("monitortime");
        DynamicObject timeZone = dynamicObject.getDynamicObject("timezone");
        // 原版或者新版没有选择时区，直接走原来逻辑
        if (timeZone != null && !enableNewVersion) {
            InteServiceImpl inteServiceImpl = new InteServiceImpl();
            // 本地时区和指定时区的差值
            int difHours = calculateTimeZoneDifference(inteServiceImpl.getSysTimezone().getString("number"), timeZone.getString("number"));
            if (difHours == 0) {
                // 不做改变
                return 0;
            } else {
                // 考虑时区后的执行时间
                int zoneTime = Integer.parseInt(monitorTime.split(",")[0]) + difHours;
                if (zoneTime < 0) {
                    // 减一天
                    return -1;
                } else if (zoneTime > 23) {
                    // 增一天
                    return 1;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds the seconds, minutes and hours fields of a cron expression: seconds and minutes are
     * always 0, and the hours come from the comma-separated monitortime. In manual-shift mode each
     * hour moves by the system-minus-chosen zone difference and wraps into 0..23, e.g. hours 9,18
     * with a difference of 8 give 17 and 2, so 0 0 17,2. The builder is returned open so callers
     * can append the day, month and week fields.
     */
    private StringBuilder processMonitorTime(DynamicObject dynamicObject, Boolean enableNewVersion) {
        String monitorTime = dynamicObject.getString("monitortime");
        StringBuilder cronExpression = new StringBuilder("0 0 ");
        InteServiceImpl inteServiceImpl = new InteServiceImpl();
        int difHours = 0;
        if (dynamicObject.getDynamicObject("timezone") != null) {
            if (!enableNewVersion) {
                // 本地时区和指定时区的差值
                difHours = calculateTimeZoneDifference(inteServiceImpl.getSysTimezone().getString("number"), dynamicObject.getDynamicObject("timezone").getString("number"));
            }
        }
        String[] times = monitorTime.split(",");
        for (int index = 0; index < times.length; index++) {
            String time = times[index];
            if (HRStringUtils.isNotEmpty(time)) {
                // 附上时区后的时间处理，循环24小时
                int zoneTime = (24 + Integer.parseInt(time) + difHours) % 24;
                cronExpression.append(zoneTime);
                if (index != times.length - 1) {
                    cronExpression.append(',');
                }
            }
        }
        return cronExpression;
    }

    // 输入时区number，返回两个时区的差值
    private int calculateTimeZoneDifference(String timeZone1, String timeZone2) {
        // Returns the first zone's raw UTC offset minus the second's, in whole hours. Daylight
        // saving is ignored because getRawOffset excludes it, and integer division drops half
        // hours, so +5:30 counts as 5. Empty or equal numbers give 0, and TimeZone.getTimeZone
        // maps an unknown id to GMT, so an unrecognised number counts as offset 0.
        int difference = 0;
        try {
            if (HRStringUtils.isEmpty(timeZone1) || HRStringUtils.isEmpty(timeZone2) || timeZone1.equals(timeZone2)) {
                return difference;
            } else {
                TimeZone tz1 = TimeZone.getTimeZone(timeZone1);
                TimeZone tz2 = TimeZone.getTimeZone(timeZone2);
                // 计算时区差值
                difference = (tz1.getRawOffset() / (60 * 60 * 1000)) - (tz2.getRawOffset() / (60 * 60 * 1000));
            }
        } catch (Exception e) {
            LOGGER.error("process timezone error.");
            LOGGER.error(e);
        }
        return difference;
    }

    private void processMonitorTimeByDay(PlanInfo planInfo, DynamicObject dynamicObject, Boolean enableNewVersion) {
        // Appends wildcards for day of month and month, with ? for day of week, since Quartz needs
        // ? in one of the two day fields; e.g. hour 9 gives 0 0 9 * * ?.
        StringBuilder cronExpression = processMonitorTime(dynamicObject, enableNewVersion);
        cronExpression.append(" * * ?");
        planInfo.setCronExpression(cronExpression.toString());

        // 按天运行，清空周、月、年、自定义字段的值
        dynamicObject.set("weekday", null);
        dynamicObject.set("monthday", null);
        dynamicObject.set("monthweek", null);
        dynamicObject.set("monthweekday", null);
        dynamicObject.set("yearday", null);
        dynamicObject.set("customcron", null);
    }

    private void processWeekPlan(PlanInfo planInfo, DynamicObject dynamicObject, Boolean enableNewVersion) {
        // The repeat mode is set even when no weekday is chosen. In that case the method returns
        // before any cron is set and before any field is cleared.
        planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);

        String weekdays = dynamicObject.getString("weekday");
        if (StringUtils.isEmpty(weekdays)) {
            return;
        }
        // 时间处理
        StringBuilder cronExpression = processMonitorTime(dynamicObject, enableNewVersion);
        // 星期的处理
        cronExpression.append(" ? * ");
        // 获取时区和本地的时间转换，日期变化
        int cursorDay = calculateDayDifByTimeZone(dynamicObject, enableNewVersion);
        // 原始值类似：[1,2,3,4]
        String wkStr = removeFirstAndLastString(weekdays);
        StringBuilder stringBuilder = new StringBuilder();
        if (HRStringUtils.isNotEmpty(wkStr)) {
            String[] wks = wkStr.split(",");
            for (int idx = 0; idx < wks.length; idx++) {
                if (HRStringUtils.isNotEmpty(wks[idx])) {
                    try {
                        if (idx > 0) {
                            stringBuilder.append(",");
                        }
                        // 根据时区差值计算新的星期
                        if (cursorDay != 0) {
                            // Shifts each weekday within 1..7 with wraparound, e.g. day 7 with
                            // cursorDay 1 gives ((7-1+1+7)%7)+1 = 1, and day 1 with -1 gives
                            // ((1-1-1+7)%7)+1 = 7.
                            stringBuilder.append(((Integer.parseInt(wks[idx]) - 1 + cursorDay + 7) % 7) + 1);
                        } else {
                            stringBuilder.append(wks[idx]);
                        }
                    } catch (Exception exp) {
                        // A non-numeric entry is logged and building continues with the next one.
                        LOGGER.error("processWeekPlan error, wkStr ={}", wkStr);
                    }
                }
            }
        }
        cronExpression.append(stringBuilder);
        planInfo.setCronExpression(cronExpression.toString());

        //按周运行，清空日，月，年，自定义字段的值
        dynamicObject.set("monthday", null);
        dynamicObject.set("monthweek", null);
        dynamicObject.set("monthweekday", null);
        dynamicObject.set("yearday", null);
        dynamicObject.set("customcron", null);
    }

    /**
     * 月份多次创建定时计划的处理
     * 设置周期为按月时，没有设置每月第几周，则最多创建两个定时计划
     * 一个周期为固定日期，示例：monthDaysExp = "1,2,15，16"，则monthDays表达式为monthDaysExp
     * 另一个周期为的固定日期为“最后一天”，则返回的monthDays表达为"L"
     * 设置周期为按月时，有设置每月第几周，则另为每个 monthweek(周数) 与 monthweekday(星期) 的组合各创建一个定时计划
     * enableNewVersion 为 true 表示新版本
     */
    private List<PlanInfo> processMonthPlan(PlanInfo planInfo, DynamicObject dynamicObject, Boolean enableNewVersion) {
        // The incoming planInfo is reused as the first plan in the list, and extra plans are
        // copies of it. Null is returned when neither month days nor month weeks are set, so
        // createPlan creates no plan at all.
        planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
        // 日期的后期计算
        String monthDays = dynamicObject.getString("monthday");
        String monthWeek = dynamicObject.getString("monthweek");
        String weekDayStr = dynamicObject.getString("monthweekday");
        if (StringUtils.isEmpty(monthDays) && HRStringUtils.isEmpty(monthWeek)) {
            return null;
        }

        Set<String> setMonthDays = null;
        Set<String> weeks = null;
        if (StringUtils.isNotEmpty(monthDays)) {
            // Splitting into sets drops empty entries and duplicates, so 1,1,15 yields two days.
            // Set order is not fixed, so the day list in the cron may come out in any order.
            setMonthDays = Arrays.stream(monthDays.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        }
        if (StringUtils.isNotEmpty(monthWeek)) {
            weeks = Arrays.stream(monthWeek.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        }

        // 设置了按月，没有设置按天和按周，不创建定时计划
        if (CollectionUtils.isEmpty(setMonthDays) && CollectionUtils.isEmpty(weeks)) {
            return null;
        }
        // 索引，用于做定时方案的名称排序标记
        int index = 0;
        // 获取时区和本地的时间转换，日期变化
        int cursorDay = calculateDayDifByTimeZone(dynamicObject, enableNewVersion);
        // 日期的处理
        Set<String> days;
        // 处理时区日期变化
        if (cursorDay != 0 && setMonthDays != null) {
            days = Sets.newHashSetWithExpectedSize(setMonthDays.size());
            for (String mDays : setMonthDays) {
                if (StringUtils.isNotEmpty(mDays)) {
                    try {
                        // 如果是最后一天则直接赋值
                        if ("L".equals(mDays)) {
                            days.add(mDays);
                        } else {
                            // 根据时区差值计算新的日期
                            days.add(String.valueOf(((Integer.parseInt(mDays) - 1 + cursorDay + 31) % 31) + 1));
                        }
                    } catch (Exception exp) {
                        LOGGER.error("processMonthPlan error, monthDays ={}", monthDays);
                    }
                }
            }
        } else {
            // With no day shift the parsed set is used as it is. It stays null when only weeks
            // were chosen, which skips both day branches below.
            days = setMonthDays;
        }

        // 按月运行，清空周、年，自定义字段的值
        dynamicObject.set("weekday", null);
        dynamicObject.set("yearday", null);
        dynamicObject.set("customcron", null);

        List<PlanInfo> planInfoList = Lists.newArrayListWithExpectedSize(10);

        // 处理日
        StringBuilder cronExpression = processMonitorTime(dynamicObject, enableNewVersion);
        // When L is among the days, the incoming planInfo becomes the last-day plan and any
        // numbered days go to a copy, so L never shares the day field with a day list, e.g. days
        // {L,1,15} give 0 0 9 L * ? and 0 0 9 1,15 * ?.
        if (days != null && days.contains("L")) {
            // 每个月的最后一天
            planInfo.setCronExpression(cronExpression + " L * ?");
            planInfo.setDaysExp("L");
            planInfoList.add(planInfo);

            if (days.size() > 1) {
                // 按月有固定日期的计划
                PlanInfo newPlanInfo = copyPlanInfo(planInfo, index);
                index++;
                // A second builder is made so that appending the day list does not change
                // cronExpression, which the week branch still reuses.
                StringBuilder newCronExpression = processMonitorTime(dynamicObject, enableNewVersion);
                newCronExpression.append(" ");
                StringBuilder sbDaysExp = new StringBuilder();
                for (String day : days) {
                    if (StringUtils.isNotEmpty(day) && !day.equals("L")) {
                        if (sbDaysExp.length() > 0) {
                            sbDaysExp.append(",");
                        }
                        sbDaysExp.append(day);
                    }
                }
                newCronExpression.append(sbDaysExp);
                newCronExpression.append(" * ?");
                newPlanInfo.setCronExpression(newCronExpression.toString());
                newPlanInfo.setDaysExp(sbDaysExp.toString());
                planInfoList.add(newPlanInfo);
            }
        } else if (days != null) {
            // 按月有固定日期的计划
            StringBuilder sbDaysExp = new StringBuilder();
            for (String day : days) {
                if (StringUtils.isNotEmpty(day) && !day.equals("L")) {
                    if (sbDaysExp.length() > 0) {
                        sbDaysExp.append(",");
                    }
                    sbDaysExp.append(day);
                }
            }
            planInfo.setCronExpression(cronExpression + " " + sbDaysExp + " * ?");
            planInfo.setDaysExp(sbDaysExp.toString());
            planInfoList.add(planInfo);
        }

        // Week plans need both week numbers and weekdays. Each week-weekday pair becomes its own
        // copied plan, e.g. weeks {1,3} with weekday 2 give day-of-week fields 2#1 and 2#3, Quartz
        // syntax for that weekday in the first and third week. These values are used as stored,
        // with no time-zone day shift.
        if (weeks != null && !weeks.isEmpty() && HRStringUtils.isNotEmpty(weekDayStr)) {
            String[] weekDays = weekDayStr.split(",");
            // 处理星期
            cronExpression.append(" ? * ");
            for (String week : weeks) {
                if (HRStringUtils.isNotEmpty(week)) {
                    for (String weekDay : weekDays) {
                        if (HRStringUtils.isNotEmpty(weekDay)) {
                            // Numbering goes on from index, which is already 1 when a fixed-day
                            // copy took suffix 0, so the copies of one scheme never share a number
                            // or name.
                            PlanInfo newPlanInfo = copyPlanInfo(planInfo, index);
                            index++;
                            String weekExp;
                            if (!"L".equals(week)) {
                                // 按月，周的计划：每月的第几周的星期
                                weekExp = weekDay + "#" + week;
                                newPlanInfo.setCronExpression(cronExpression + weekExp);
                            } else {
                                // 每月最后一周的星期
                                weekExp = weekDay + week;
                                newPlanInfo.setCronExpression(cronExpression + weekExp);
                            }
                            newPlanInfo.setWeekdaysExp(weekExp);
                            planInfoList.add(newPlanInfo);
                        }
                    }
                }
            }
        }

        return planInfoList;
    }

    private PlanInfo copyPlanInfo(PlanInfo planInfo, int index) {
        // Copies the schedule-wide settings of the base plan and adds the index to its number and
        // name, e.g. hr_ew_plan_WS01_0. The cron, day and weekday expressions are left for the
        // caller to set.
        PlanInfo newPlanInfo = new PlanInfo();
        newPlanInfo.setPeriod(planInfo.getPeriod());
        newPlanInfo.setJobId(planInfo.getJobId());
        newPlanInfo.setNumber(planInfo.getNumber() + "_" + index);
        newPlanInfo.setName(planInfo.getName() + "_" + index);
        newPlanInfo.setRepeatMode(planInfo.getRepeatMode());
        newPlanInfo.setStartTime(planInfo.getStartTime());
        newPlanInfo.setEndTime(planInfo.getEndTime());
        newPlanInfo.setEnable(planInfo.isEnable());
        // The latest version's time zone (see createPlan) goes with the copy.
        try {
            Field zoneField = PlanInfo.class.getDeclaredField("timeZoneId");
            zoneField.setAccessible(true);
            zoneField.set(newPlanInfo, zoneField.get(planInfo));
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
        return newPlanInfo;
    }

    private void processYearPlan(PlanInfo planInfo, DynamicObject dynamicObject, Boolean enableNewVersion) {
        // yearday is read as month-day, e.g. 3-15 gives the time fields followed by 15 3 ?. When
        // yearday is empty or unusable, the default 1 1 ? runs the plan on 1 January.
        planInfo.setRepeatMode(RepeatModeEnum.ByYears);

        // 时间处理
        StringBuilder cronExpression = processMonitorTime(dynamicObject, enableNewVersion);

        String cronMonthDay = " 1 1 ?";
        String monthDays = dynamicObject.getString("yearday");
        if (StringUtils.isNotEmpty(monthDays)) {
            // 获取时区和本地的时间转换，日期变化
            int cursorDay = calculateDayDifByTimeZone(dynamicObject, enableNewVersion);
            if (cursorDay != 0) {
                // The date moves one day across month and year boundaries through the 365-day
                // table, e.g. 12-31 with cursorDay 1 becomes 1-1, and 3-1 with -1 becomes 2-28.
                monthDays = getTimezoneDayOfYear(monthDays, cursorDay);
            }
            // 处理月和日
            String[] strMonthDay = monthDays.split("-");
            if (strMonthDay != null && strMonthDay.length == 2) {
                String strMonth = strMonthDay[0];
                String strDay = strMonthDay[1];
                try {
                    int month = Integer.parseInt(strMonth);
                    int day = Integer.parseInt(strDay);

                    // Out-of-range or non-numeric parts keep the 1 January default instead of
                    // raising an error.
                    if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                        cronMonthDay = " " + day + " " + month + " ?";
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // cronMonthDay 为默认值或者处理后的计划程序信息
        cronExpression.append(cronMonthDay);
        planInfo.setCronExpression(cronExpression.toString());

        //按年运行，清空日，月，周，自定义字段的值
        dynamicObject.set("weekday", null);
        dynamicObject.set("monthday", null);
        dynamicObject.set("monthweek", null);
        dynamicObject.set("monthweekday", null);
        dynamicObject.set("customcron", null);
    }

    private void processCustomCronPlan(PlanInfo planInfo, DynamicObject dynamicObject, Boolean enableNewVersion) {
        // 自定义的cron值，不做时区的处理
        String originalCron = dynamicObject.getString("customcron");
        // 自定义的cron表达式需要检查是否符合规范
        checkCron(originalCron);
        planInfo.setCronExpression(originalCron);

        //按自定义运行，清空时间，日，月，周，年字段的值
        dynamicObject.set("monitortime", null);
        dynamicObject.set("weekday", null);
        dynamicObject.set("monthday", null);
        dynamicObject.set("monthweek", null);
        dynamicObject.set("monthweekday", null);
        dynamicObject.set("yearday", null);
    }

    private String removeFirstAndLastString(String str) {
        // Returns null, empty and one-character strings unchanged; otherwise drops the first and
        // last characters.
        if (StringUtils.isEmpty(str) || str.length() < 2) {
            return str;
        } else {
            return str.substring(1, str.length() - 1);
        }
    }

    /**
     * 获取时区的日期，使用月日来推算
     */
    private String getTimezoneDayOfYear(int month, int dayOfMonth, int days) {
        // Builds the month-day key, e.g. month 3 and day 1 give 3-1, and passes it to the string
        // version.
        String key = month + "-" + dayOfMonth;
        return getTimezoneDayOfYear(key, days);
    }

    /**
     * 获取时区的日期，使用月日来推算
     */
    private String getTimezoneDayOfYear(String dayKey, int days) {
        // Moves a month-day key by the given number of days through a 365-day table and wraps
        // around the year, e.g. 12-31 sits at index 364, and (364+1+365)%365 = 0 gives 1-1. Keys
        // not in the table, such as 2-29 or a malformed string, come back unchanged.
        if (days == 0) {
            return dayKey;
        } else {
            List<String> dayOfYearList = getDayOfYearList(Boolean.FALSE);
            if (dayOfYearList.contains(dayKey)) {
                int idx = dayOfYearList.indexOf(dayKey);
                int newIdx = (idx + days + dayOfYearList.size()) % dayOfYearList.size();
                return dayOfYearList.get(newIdx);
            } else {
                // 不做处理
                return dayKey;
            }
        }
    }

    /**
     * 获取一年的日期列表
     * @param isLeapYear 是否为闰年
     * @return 返回包含一年中每一天的列表，格式为"月-日"
     */
    private List<String> getDayOfYearList(Boolean isLeapYear) {
        // Walks the year day by day and writes unpadded keys from 1-1 to 12-31. It rolls to the
        // next month after day 31 of a 31-day month, day 30 of a 30-day month, or February's 28th
        // (29th in a leap year). With isLeapYear false this yields 365 keys; 10 is only the
        // starting capacity.
        List<String> dayOfYearList = new ArrayList<>(10);
        int days = isLeapYear ? 366 : 365;

        int month = 1;
        int dayOfMonth = 1;

        // 定义每个月份的天数
        Set<Integer> commonMonths = get30Months(); // 30天的月份
        Set<Integer> greaterMonths = get31Months(); // 31天的月份

        for (int cursor = 0; cursor < days; cursor++) {
            dayOfYearList.add(month + "-" + dayOfMonth);

            // 判断是否需要切换到下一个月
            if ((dayOfMonth == 31 && greaterMonths.contains(month)) || (dayOfMonth == 30 && commonMonths.contains(month))
                    || (month == 2 && ((isLeapYear && dayOfMonth == 29) || (!isLeapYear && dayOfMonth == 28)))) {
                dayOfMonth = 1;
                month++;
            } else {
                dayOfMonth++;
            }
        }
        return dayOfYearList;
    }

    // 定义有30天的月份
    private Set<Integer> get30Months() {
        Set<Integer> months = new HashSet<>(16);
        months.addAll(Arrays.asList(4, 6, 9, 11));
        return months;
    }

    // 定义有31天的月份
    private Set<Integer> get31Months() {
        Set<Integer> months = new HashSet<>(16);
        months.addAll(Arrays.asList(1, 3, 5, 7, 8, 10, 12));
        return months;
    }

    private void checkCron(String cron) {
        // Validation has two stages: cron-utils parses the expression against the Quartz
        // definition, then Quartz computes the next two fire times. If these are under a minute
        // apart the expression is rejected, e.g. 0/30 * * * * ? fires every 30000 ms and fails,
        // while 0 * * * * ? gives exactly 60000 ms and passes. An expression that yields fewer
        // than two dates skips the interval check.
        try {
            // 检查cron格式是否规范
            parser.parse(cron);
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            // 只生成一次的cron表达式，不需要判断
            if (dates.size() > 1) {
                long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
                // 周期设定小于分钟就报错
                if (leadTime < 60 * 1000) {
                    throw new KDBizException(ResManager.loadKDString("\"cron表达式\"的周期设置有误，只支持分钟级别的周期。", "WarnJobAndPlanService_2", "hrmp-hrcs-warn-business", new Object[0]));
                }
            }
        } catch (KDBizException e) {
            // The interval error is rethrown as it is, so the generic format message in the next
            // catch does not replace it; that catch covers parse failures and every other
            // exception.
            throw e;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("\"cron表达式\"设置错误，请修改。", "WarnJobAndPlanService_3", "hrmp-hrcs-warn-business", new Object[0]));
        }
    }
}
