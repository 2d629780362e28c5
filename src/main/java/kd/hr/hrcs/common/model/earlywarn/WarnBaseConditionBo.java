/*
 * Plain mutable holder for one base condition of a warning scheme.
 * WarnFilterUtils.condition2QFilter reads ruleValue, selectValue and operator from it to build one
 * query filter. No accessor checks, trims or converts a value.
 */
package kd.hr.hrcs.common.model.earlywarn;

/**
 * 预警方案的基础条件：ruleValue 为字段别名，selectValue 为方案选定的值（多个值以逗号分隔），operator 取自场景的公共条件
 */
public class WarnBaseConditionBo {

    private String ruleValue;
    private String ruleValueUnique;
    private String selectValue;
    private String operator;

    public String getRuleValue() {
        return ruleValue;
    }

    public void setRuleValue(String ruleValue) {
        this.ruleValue = ruleValue;
    }

    public String getRuleValueUnique() {
        return ruleValueUnique;
    }

    public void setRuleValueUnique(String ruleValueUnique) {
        this.ruleValueUnique = ruleValueUnique;
    }

    public String getSelectValue() {
        return selectValue;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
