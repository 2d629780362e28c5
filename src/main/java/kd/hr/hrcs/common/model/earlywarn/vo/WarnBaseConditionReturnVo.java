/*
 * Wrapper for a list of base conditions. The list reference is stored and returned as is and may
 * be null. Each entry is the input that WarnFilterUtils.condition2QFilter turns into one filter.
 */
package kd.hr.hrcs.common.model.earlywarn.vo;

import java.util.List;

import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;

/**
 * 预警方案保存的基础条件（方案 basecondition 字段的 JSON）
 */
public class WarnBaseConditionReturnVo {

    private List<WarnBaseConditionBo> baseConditionBos;

    public List<WarnBaseConditionBo> getBaseConditionBos() {
        return baseConditionBos;
    }

    public void setBaseConditionBos(List<WarnBaseConditionBo> baseConditionBos) {
        this.baseConditionBos = baseConditionBos;
    }
}
