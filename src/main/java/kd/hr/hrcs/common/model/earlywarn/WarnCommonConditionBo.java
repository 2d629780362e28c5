/*
 * Plain holder for one common condition of a warning scene, with three string properties and no
 * validation. WarnBaseConditionBo carries the same three plus the selected value.
 */
package kd.hr.hrcs.common.model.earlywarn;

/**
 * 预警场景的公共条件：ruleValue 为字段别名，ruleValueUnique 为条件标识，operator 为条件运算符
 */
public class WarnCommonConditionBo {

    private String ruleValue;
    private String ruleValueUnique;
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

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
