/*
 * Names of the system values a message template can hold; none of the four names starts with the
 * "#" that marks a query field.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 消息中的系统参数：name 为方括号中的文本，例如 "[total]"。
 */
public enum WarnMsgSysParamEnum {

    /** 预警数据总数 */
    TOTAL("total"),
    /** 系统日期 */
    SYS_DATE("sysDate"),
    /** 系统时间 */
    SYS_TIME("sysTime"),
    /** 接收人名称 */
    RECEIVER_NAME("receiverName");

    private final String name;

    WarnMsgSysParamEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
