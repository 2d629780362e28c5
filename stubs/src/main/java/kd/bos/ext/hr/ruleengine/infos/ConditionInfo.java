/*
 * Stand-in of the platform: one condition of a rule, as stored in rule JSON: the parameter (the
 * field), the operator, the value, the parameter's type, the value's kind ("1" when it names a
 * field) and the value's data type.
 */
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionInfo {
    private String param;
    private String operators;
    private String value;
    private String paramType;
    private String valueType;
    private String valueDataType;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueDataType() {
        return valueDataType;
    }

    public void setValueDataType(String valueDataType) {
        this.valueDataType = valueDataType;
    }
}
