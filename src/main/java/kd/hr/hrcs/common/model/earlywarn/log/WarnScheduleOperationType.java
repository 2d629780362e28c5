/*
 * Three run types, with a tolerant lookup from a stored name.
 */
package kd.hr.hrcs.common.model.earlywarn.log;

/**
 * 预警执行类型：调度执行、手工执行、穿行测试。toString() 即名称，调用方按名称比较。
 */
public enum WarnScheduleOperationType {

    Task,
    Manual,
    PokeTest;

    /**
     * 按名称（忽略大小写）取执行类型，空值或未知名称为调度执行
     */
    public static WarnScheduleOperationType getBy(String name) {
        if (name != null) {
            for (WarnScheduleOperationType type : values()) {
                // The input is trimmed and case is ignored, so " manual " resolves to Manual.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return Task;
    }
}
