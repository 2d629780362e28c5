package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 预警通用常量（实现类当前未引用任何常量）
 */
public interface WarningConstants {
}
