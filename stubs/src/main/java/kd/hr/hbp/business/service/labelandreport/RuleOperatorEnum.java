/* Stand-in of the platform: the operators of rule conditions, by the code a condition stores. */
package kd.hr.hbp.business.service.labelandreport;

/** The code of an operator is its name in lower case ("less_or_equal", "last7day"). */
public enum RuleOperatorEnum {
    EQUAL("equal"),
    NOT_EQUAL("not_equal"),
    LESS_THAN("less_than"),
    GREATER_THAN("greater_than"),
    LESS_OR_EQUAL("less_or_equal"),
    GREATER_OR_EQUAL("greater_or_equal"),
    IS_NULL("is_null"),
    IS_NOT_NULL("is_not_null"),
    DEFAULT("default"),
    STARTS_WITH("starts_with"),
    ENDS_WITH("ends_with"),
    CONTAINS("contains"),
    NOT_CONTAINS("not_contains"),
    IN("in"),
    NOT_IN("not_in"),
    TODAY("today"),
    YESTERDAY("yesterday"),
    TOMORROW("tomorrow"),
    LESS_TODAY("less_today"),
    GREATER_TODAY("greater_today"),
    LESS_OR_EQUALS_TODAY("less_or_equals_today"),
    GREATER_OR_EQUALS_TODAY("greater_or_equals_today"),
    THIS_WEEK("this_week"),
    LAST_WEEK("last_week"),
    NEXT_WEEK("next_week"),
    THIS_MONTH("this_month"),
    LAST_MONTH("last_month"),
    NEXT_MONTH("next_month"),
    LAST1MONTH("last1month"),
    NEXT1MONTH("next1month"),
    LAST3MONTH("last3month"),
    NEXT3MONTH("next3month"),
    THIS_QUARTER("this_quarter"),
    LAST_QUARTER("last_quarter"),
    NEXT_QUARTER("next_quarter"),
    THIS_YEAR("this_year"),
    LAST_YEAR("last_year"),
    NEXT_YEAR("next_year"),
    LAST3DAY("last3day"),
    LAST7DAY("last7day"),
    LAST15DAY("last15day"),
    LAST60DAY("last60day"),
    THIS_MONTH_TO_DAY("this_month_to_day"),
    THIS_YEAR_TO_DAY("this_year_to_day");

    private final String value;

    RuleOperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The operator of that code, or null. */
    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum operator : values()) {
            if (operator.value.equals(value)) {
                return operator;
            }
        }
        return null;
    }
}
