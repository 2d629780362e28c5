/*
 * Maps the two limit states to the one-character codes stored in the log. getStatus returns the
 * code, not the constant name.
 */
package kd.hr.hrcs.common.model.earlywarn.log;

/**
 * 限流状态，status 为日志 limitstatus 保存的值："0" 表示被限流、待重试，"1" 表示正常
 */
public enum WarnLimitStatus {

    Failure("0"),
    Success("1");

    private final String status;

    WarnLimitStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
