package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 计算字段中的接收人函数：type 为公式里的函数名。
 * 调用方按 SELF、LEADER、DEPT_LEADER 的顺序用 contains 判断公式，所以任一函数名都不包含另一个。
 */
public enum ReceiverFunctionEnum {

    /** 本人 */
    SELF("RECEIVER_SELF"),
    /** 直接上级 */
    LEADER("RECEIVER_LEADER"),
    /** 部门负责人 */
    DEPT_LEADER("RECEIVER_DEPTHEAD");

    private final String type;

    ReceiverFunctionEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
