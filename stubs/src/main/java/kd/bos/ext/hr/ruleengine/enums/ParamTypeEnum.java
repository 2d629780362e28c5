/*
 * Stand-in of the platform: the data types of a rule condition's parameter and value. The codes are
 * this stand-in's own (the type names in lower case); rule JSON written for it uses them.
 */
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    BOOLEAN("boolean"),
    DATE("date"),
    NUMBER("number"),
    DYNAMICOBJECT("dynamicobject");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
