package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 预警对象字段被引用的位置
 */
public enum WarnSceneControlSceneEnum {

    /** 预警对象数据过滤 */
    DATA_FILTER,
    /** 场景数据过滤 */
    SCENE_DATA_FILTER,
    /** 场景高级条件 */
    SCENE_AD_FILTER,
    /** 场景计算字段 */
    SCENE_CALC_FIELD,
    /** 场景公共条件 */
    COMMON_CONDITION,
    /** 场景接收人关系 */
    RC_RELATION_SCENE,
    /** 场景消息配置 */
    MSG_SCENE,
    /** 方案接收人关系 */
    RC_RELATION_SCHEME,
    /** 方案消息配置 */
    MSG_SCHEME
}
