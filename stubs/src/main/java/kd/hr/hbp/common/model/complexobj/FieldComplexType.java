/* Stand-in of the platform: the kinds of reference an HR query field may be. */
package kd.hr.hbp.common.model.complexobj;

public enum FieldComplexType {
    BASE_DATA("basedata"),
    ADMIN_ORG("adminorg"),
    HIS_BASE_DATA("hisbasedata");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
