package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 预警场景字段常量（实现类当前未引用任何常量）
 */
public interface WarnSceneFieldConstants {
}
