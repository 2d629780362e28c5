package kd.hr.hrcs.common.model.earlywarn.log;

/**
 * 预警执行状态，status 为日志 execstatus 保存的值（与名称相同，toString() 写入的也是它）
 */
public enum WarnScheduleStatus {

    Running,
    Success,
    Failure;

    public String getStatus() {
        return name();
    }
}
