/*
 * Converts one saved base condition into a query filter. condition2QFilter looks up the
 * condition's field among the query fields to learn its type, then handles the operator in a fixed
 * order: relative date ranges, null checks, the four like-style text operators, and finally
 * comparison and in lists. In that last branch, typedValue splits and converts the selected text.
 * dateRange computes relative ranges from today in the system time zone, and rangeFilter turns
 * them into day-start bounds. The system time zone falls back to the JVM default when the platform
 * gives none, and no state is kept between calls.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.labelandreport.RuleOperatorEnum;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 预警条件转换工具：把方案中保存的基础条件转为查询条件
 */
public class WarnFilterUtils {

    private WarnFilterUtils() {
    }

    /**
     * 一个基础条件转为一个 QFilter。
     * 条件的 ruleValue 为字段别名，按它在查询字段中找到字段以确定值的类型；selectValue 为选定的值，
     * 基础资料和 in/not in 的值以逗号分隔；operator 为规则运算符（为空时一个值用等于，多个值用 in）。
     * 基础资料按 id 比较（"emp.org.name" 比较 "emp.org.id"）；相对日期运算符转为 [开始, 结束) 的零点区间，
     * 此时 selectValue 不参与。日期类字段的别名记入 dateParamList。
     */
    public static QFilter condition2QFilter(WarnBaseConditionBo conditionBo, List<WarnQueryFieldBo> queryFields,
                                            List<String> dateParamList) {
        // A missing alias is rejected first, because every branch below builds its filter on it.
        String param = conditionBo.getRuleValue();
        if (param == null || param.isEmpty()) {
            throw new KDBizException("base condition without field alias");
        }
        // An alias missing from the query fields is allowed. The field then counts as not base
        // data, and its values stay untyped strings.
        WarnQueryFieldBo field = findField(queryFields, param);
        boolean baseData = field != null && isBaseData(field.getComplexType());
        // Base data is compared through its id, so its values take the id type rather than the
        // display field's type.
        DataTypeEnum valueType = baseData ? baseDataIdType(field)
                : (field == null ? null : DataTypeEnum.of(field.getValueType()));
        String operator = conditionBo.getOperator();
        RuleOperatorEnum opEnum = operator == null || operator.isEmpty() ? null : RuleOperatorEnum.getEnum(operator);

        if (opEnum != null) {
            // Today is read in the system zone on each call, so the same condition yields
            // different bounds on different days. Ranges ignore the field's type and the selected
            // value.
            LocalDate[] range = dateRange(opEnum, LocalDate.now(sysZone()));
            if (range != null) {
                // The alias is recorded before returning, because range filters skip the later
                // date check.
                addDateParam(dateParamList, param);
                return rangeFilter(param, range);
            }
            if (opEnum == RuleOperatorEnum.IS_NULL) {
                QFilter filter = new QFilter(param, "=", QEmptyValue.value);
                // For base data the filter also matches when the id property equals the empty
                // marker, not only the alias itself.
                return baseData ? filter.or(new QFilter(idProperty(param), "=", QEmptyValue.value)) : filter;
            }
            if (opEnum == RuleOperatorEnum.IS_NOT_NULL) {
                // Dates test only for null. All other types must also differ from "" and from a
                // single space.
                if (valueType == DataTypeEnum.DATETIME) {
                    return new QFilter(param, "is not null", null);
                }
                return new QFilter(param, "is not null", null).and(new QFilter(param, "!=", ""))
                        .and(new QFilter(param, "!=", " "));
            }
        }
        // From here on, a null selected value is read as empty text.
        String value = conditionBo.getSelectValue() == null ? "" : conditionBo.getSelectValue();
        // Like operators use the raw selected text on the alias itself, with no splitting, typing
        // or id mapping, e.g. "abc" gives like "%abc%".
        if (opEnum == RuleOperatorEnum.CONTAINS) {
            return new QFilter(param, "like", "%" + value + "%");
        }
        if (opEnum == RuleOperatorEnum.NOT_CONTAINS) {
            return new QFilter(param, "not like", "%" + value + "%");
        }
        if (opEnum == RuleOperatorEnum.STARTS_WITH) {
            return new QFilter(param, "like", value + "%");
        }
        if (opEnum == RuleOperatorEnum.ENDS_WITH) {
            return new QFilter(param, "like", "%" + value);
        }

        // Only from here on is the id property used. The null and like branches above work on the
        // alias as given.
        String property = baseData ? idProperty(param) : param;
        // Date fields that reach a comparison are recorded here. For one call the alias is
        // recorded either here or in the range branch, never both.
        if (valueType == DataTypeEnum.DATETIME) {
            addDateParam(dateParamList, param);
        }
        boolean inOperator = opEnum == RuleOperatorEnum.IN || opEnum == RuleOperatorEnum.NOT_IN;
        List<Object> values = new ArrayList<>();
        // Text is split at commas for base data, for in and not in, and for a missing operator
        // when the text has a comma. Blank items are dropped and the rest trimmed, e.g. "1, 2,,3"
        // for a LONG id gives [1, 2, 3].
        if (baseData || inOperator || (opEnum == null && value.contains(","))) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    values.add(typedValue(item.trim(), valueType));
                }
            }
        } else {
            // A single value keeps its text untrimmed, so " 5 " in a LONG field fails to parse and
            // raises a business exception.
            values.add(typedValue(value, valueType));
        }
        // NOT_EQUAL counts as negative only when it reaches the list branch below, where it
        // becomes not in.
        boolean negative = opEnum == RuleOperatorEnum.NOT_IN || opEnum == RuleOperatorEnum.NOT_EQUAL;
        // In and not in always produce a list filter, even with one or zero items. Any other
        // operator switches to a list filter once splitting leaves more than one value, and that
        // filter is in unless the operator is NOT_IN or NOT_EQUAL. E.g. GREATER_THAN with "1,2" on
        // base data gives in [1, 2].
        if (inOperator || values.size() > 1) {
            return new QFilter(property, negative ? "not in" : "in", values);
        }
        // Splitting can leave no values, e.g. empty text on base data. The comparison then uses
        // the empty marker.
        Object single = values.isEmpty() ? QEmptyValue.value : values.get(0);
        return new QFilter(property, compareText(opEnum), single);
    }

    /**
     * The first exact, case-sensitive alias match wins; a null list gives null.
     */
    private static WarnQueryFieldBo findField(List<WarnQueryFieldBo> queryFields, String fieldAlias) {
        if (queryFields != null) {
            for (WarnQueryFieldBo queryField : queryFields) {
                if (fieldAlias.equals(queryField.getFieldAlias())) {
                    return queryField;
                }
            }
        }
        return null;
    }

    /**
     * Any of these three complex types counts as base data and is filtered by id.
     */
    private static boolean isBaseData(String complexType) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType);
    }

    /**
     * 基础资料主键类型：字段未给出时按长整数
     */
    private static DataTypeEnum baseDataIdType(WarnQueryFieldBo field) {
        DataTypeEnum idType = DataTypeEnum.of(field.getBaseDataIdType());
        return idType == null ? DataTypeEnum.LONG : idType;
    }

    /**
     * "emp.org.name" 的 id 属性为 "emp.org.id"；无 "." 的别名直接加 ".id"
     */
    private static String idProperty(String param) {
        int dot = param.lastIndexOf('.');
        return (dot < 0 ? param : param.substring(0, dot)) + ".id";
    }

    /**
     * Maps the remaining comparison operators to their symbols. Null and any operator not listed
     * fall back to "=".
     */
    private static String compareText(RuleOperatorEnum opEnum) {
        if (opEnum == null) {
            return "=";
        }
        switch (opEnum) {
            case NOT_EQUAL:
                return "!=";
            case LESS_THAN:
                return "<";
            case GREATER_THAN:
                return ">";
            case LESS_OR_EQUAL:
                return "<=";
            case GREATER_OR_EQUAL:
                return ">=";
            default:
                return "=";
        }
    }

    /**
     * 文本值按字段类型转换；无法转换的数值、日期抛出业务异常
     */
    private static Object typedValue(String text, DataTypeEnum valueType) {
        // Without a known type, e.g. when the field was not found, the text stays a String.
        if (valueType == null) {
            return text;
        }
        try {
            switch (valueType) {
                case LONG:
                    return Long.parseLong(text);
                case INTEGER:
                    return Integer.parseInt(text);
                case BIGDECIMAL:
                    return new BigDecimal(text);
                case BOOLEAN:
                    // "1" and any casing of "true" give true; everything else gives false.
                    return "1".equals(text) || Boolean.parseBoolean(text);
                case DATETIME:
                    return parseDate(text);
                default:
                    return text;
            }
        } catch (NumberFormatException | ParseException e) {
            // A number or date that fails to parse becomes one business exception naming the text
            // and the type, so no mistyped value reaches the filter.
            throw new KDBizException("base condition value '" + text + "' does not match type " + valueType);
        }
    }

    private static Date parseDate(String text) throws ParseException {
        // Nine or more digits, with an optional minus sign, are read as epoch milliseconds.
        // Shorter digit strings go to the date patterns.
        if (text.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        // The pattern is chosen by length: more than 10 characters needs both date and time,
        // otherwise the date alone.
        SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        // Parsing in the system zone makes a date-only value mean that day's midnight there, the
        // same base the range bounds use.
        format.setTimeZone(sysTimeZone());
        return format.parse(text);
    }

    private static void addDateParam(List<String> dateParamList, String param) {
        // A null list means the caller does not collect date parameters. Duplicates are not
        // filtered.
        if (dateParamList != null) {
            dateParamList.add(param);
        }
    }

    /**
     * 相对日期运算符的区间 [开始, 结束)，null 表示该端不限；非相对日期运算符返回 null
     */
    private static LocalDate[] dateRange(RuleOperatorEnum opEnum, LocalDate today) {
        // with(MONDAY) stays within the ISO week, so on a Sunday it moves back six days.
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        LocalDate monthStart = today.withDayOfMonth(1);
        // Finds the quarter's first month by integer division, e.g. month 8 gives (8 - 1) / 3 * 3
        // + 1 = 7.
        LocalDate quarterStart = LocalDate.of(today.getYear(), (today.getMonthValue() - 1) / 3 * 3 + 1, 1);
        LocalDate yearStart = today.withDayOfYear(1);
        LocalDate tomorrow = today.plusDays(1);
        switch (opEnum) {
            case TODAY:
                // Every end is exclusive, so TODAY is [today, tomorrow) and covers the whole
                // current day.
                return new LocalDate[]{today, tomorrow};
            case LESS_OR_EQUALS_TODAY:
                return new LocalDate[]{null, tomorrow};
            case GREATER_OR_EQUALS_TODAY:
                return new LocalDate[]{today, null};
            case YESTERDAY:
                return new LocalDate[]{today.minusDays(1), today};
            case TOMORROW:
                return new LocalDate[]{tomorrow, today.plusDays(2)};
            case THIS_WEEK:
                return new LocalDate[]{monday, monday.plusWeeks(1)};
            case LAST_WEEK:
                return new LocalDate[]{monday.minusWeeks(1), monday};
            case NEXT_WEEK:
                return new LocalDate[]{monday.plusWeeks(1), monday.plusWeeks(2)};
            case THIS_MONTH:
                return new LocalDate[]{monthStart, monthStart.plusMonths(1)};
            case LAST_MONTH:
                return new LocalDate[]{monthStart.minusMonths(1), monthStart};
            case NEXT_MONTH:
                return new LocalDate[]{monthStart.plusMonths(1), monthStart.plusMonths(2)};
            case LAST3MONTH:
                // Runs from three months back through the end of today. minusMonths clamps to a
                // valid day, e.g. from day 31 of month 5 it lands on the last day of month 2.
                return new LocalDate[]{today.minusMonths(3), tomorrow};
            case NEXT3MONTH:
                return new LocalDate[]{today, today.plusMonths(3).plusDays(1)};
            case LAST1MONTH:
                // Stops before today, so unlike LAST3MONTH it leaves today out.
                return new LocalDate[]{today.minusMonths(1), today};
            case NEXT1MONTH:
                return new LocalDate[]{today, today.plusMonths(1)};
            case THIS_QUARTER:
                return new LocalDate[]{quarterStart, quarterStart.plusMonths(3)};
            case LAST_QUARTER:
                return new LocalDate[]{quarterStart.minusMonths(3), quarterStart};
            case NEXT_QUARTER:
                return new LocalDate[]{quarterStart.plusMonths(3), quarterStart.plusMonths(6)};
            case THIS_YEAR:
                return new LocalDate[]{yearStart, yearStart.plusYears(1)};
            case LAST_YEAR:
                return new LocalDate[]{yearStart.minusYears(1), yearStart};
            case NEXT_YEAR:
                return new LocalDate[]{yearStart.plusYears(1), yearStart.plusYears(2)};
            case LESS_TODAY:
                // Open-ended ranges put null on one side, and rangeFilter then builds a single
                // bound.
                return new LocalDate[]{null, today};
            case GREATER_TODAY:
                return new LocalDate[]{tomorrow, null};
            case LAST3DAY:
                // Covers the given number of days back plus today, e.g. LAST3DAY on day 10 covers
                // days 7 to 10, four days. LAST7DAY, LAST15DAY and LAST60DAY follow the same rule.
                return new LocalDate[]{today.minusDays(3), tomorrow};
            case LAST7DAY:
                return new LocalDate[]{today.minusDays(7), tomorrow};
            case LAST15DAY:
                return new LocalDate[]{today.minusDays(15), tomorrow};
            case LAST60DAY:
                return new LocalDate[]{today.minusDays(60), tomorrow};
            case THIS_MONTH_TO_DAY:
                return new LocalDate[]{monthStart, tomorrow};
            case THIS_YEAR_TO_DAY:
                return new LocalDate[]{yearStart, tomorrow};
            default:
                // Any other operator yields null, so condition2QFilter moves on to its other
                // branches.
                return null;
        }
    }

    private static QFilter rangeFilter(String param, LocalDate[] range) {
        // The start is inclusive and the end exclusive, both at midnight in the system zone.
        QFilter start = range[0] == null ? null : new QFilter(param, ">=", startOfDay(range[0]));
        QFilter end = range[1] == null ? null : new QFilter(param, "<", startOfDay(range[1]));
        // With only an end bound, the end filter alone is returned. dateRange never returns null
        // for both ends.
        if (start == null) {
            return end;
        }
        return end == null ? start : start.and(end);
    }

    private static Date startOfDay(LocalDate date) {
        return Date.from(date.atStartOfDay(sysZone()).toInstant());
    }

    private static TimeZone sysTimeZone() {
        // Uses the platform zone when one is available, else the JVM default, so parsing and range
        // bounds always have a zone.
        TimeZone timeZone = KDDateUtils.getSysTimeZone();
        return timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    private static ZoneId sysZone() {
        return sysTimeZone().toZoneId();
    }
}
