/* Stand-in of the platform: the kinds of control that show an HR query field. */
package kd.hr.hbp.common.model.complexobj;

public enum FieldControlType {
    TEXT("text"),
    INTEGER("integer"),
    BIGINT("bigint"),
    DECIMAL("decimal"),
    CHECKBOX("checkbox"),
    DATE("date"),
    DATE_TIME("datetime"),
    TIME("time");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
