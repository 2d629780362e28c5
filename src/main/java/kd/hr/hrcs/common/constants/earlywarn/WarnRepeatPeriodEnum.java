/*
 * Each constant's period string equals its own name, so name() and getPeriod() give the same text
 * for every constant.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 预警方案的重复周期，period 为方案 repeatperiod 字段保存的值
 */
public enum WarnRepeatPeriodEnum {

    ByDays("ByDays"),
    ByWeeks("ByWeeks"),
    ByMonths("ByMonths"),
    ByYears("ByYears"),
    ByCustomCron("ByCustomCron");

    private final String period;

    WarnRepeatPeriodEnum(String period) {
        this.period = period;
    }

    public String getPeriod() {
        return period;
    }
}
