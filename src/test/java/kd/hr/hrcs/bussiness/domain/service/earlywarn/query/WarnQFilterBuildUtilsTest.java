/*
 * Checks how WarnQFilterBuildUtils turns a JSON rule into a QFilter. A rule is a logic string over
 * T01, T02 and so on, plus a condition list. condition builds one condition, and passes evaluates
 * the resulting filter in memory against one row keyed by field alias. The tests cover combined
 * logic with mixed value types, empty and unconvertible rules, and stripping the main entity's
 * alias.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONException;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;

class WarnQFilterBuildUtilsTest {

    /**
     * Value types per alias, given as the second argument of condition2QFilter4HRReport, so that
     * salary compares as a BigDecimal and the end date as a datetime.
     */
    private static final String FIELDS = "[{\"fieldAlias\":\"emp_x.dept\",\"valueType\":\"string\"},"
            + "{\"fieldAlias\":\"ctr.salary\",\"valueType\":\"bigdecimal\"},{\"fieldAlias\":\"ctr.enddate\",\"valueType\":\"datetime\"}]";

    private static String condition(String param, String op, String value, String dataType) {
        // valueType 0 marks the value as a literal. WarnObjComUtilsTest uses 1 where the value
        // names another field.
        return "{\"param\":\"" + param + "\",\"operators\":\"" + op + "\",\"value\":\"" + value + "\",\"paramType\":\"" + dataType
                + "\",\"valueType\":\"0\",\"valueDataType\":\"" + dataType + "\"}";
    }

    private static boolean passes(QFilter filter, String dept, int salary, String endDate) throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("emp_x.dept", dept);
        row.put("ctr.salary", new BigDecimal(salary));
        row.put("ctr.enddate", new SimpleDateFormat("yyyy-MM-dd").parse(endDate));
        // The row map serves as the value lookup, so the filter reads each alias from it.
        return filter.test(row::get);
    }

    @Test
    void aRuleExpressionOfSeveralConditionsKeepsItsLogicPropertiesAndValueTypesThroughTheTextRoundTrip() throws Exception {
        String rule = "{\"conditionExpressStr\":\"(T01 or T02) and T03 and T04\",\"conditionList\":["
                + condition("emp_x.dept", "contains", "ale", "string") + ","
                + condition("emp_x.dept", "equal", "R&D", "string") + ","
                + condition("ctr.salary", "greater_than", "7500.5", "number") + ","
                + condition("ctr.enddate", "less_than", "2027-03-01", "date") + "]}";
        // T01 tests that dept contains ale, T02 that dept equals R&D, T03 that salary is above
        // 7500.5, and T04 that the end date is before the bound.
        QFilter filter = WarnQFilterBuildUtils.condition2QFilter4HRReport(rule, FIELDS);
        assertTrue(filter.toString().contains("emp_x.dept"), filter.toString());
        // Sales contains ale, so T01 holds. With 8000 above 7500.5 and an earlier end date, the
        // row passes.
        assertTrue(passes(filter, "Sales", 8000, "2027-01-10"));
        assertTrue(passes(filter, "R&D", 9000, "2027-02-28"));
        // Finance fails both T01 and T02, so the parenthesised or fails even though T03 and T04
        // hold.
        assertFalse(passes(filter, "Finance", 9000, "2027-01-10"));
        // 7500 is not greater than 7500.5, so T03 fails.
        assertFalse(passes(filter, "Sales", 7500, "2027-01-10"));
        // An end date equal to the bound fails less_than, which is strict.
        assertFalse(passes(filter, "Sales", 8000, "2027-03-01"));
    }

    @Test
    void anEmptyDataFilterMatchesEverythingWhileOneThatCannotBeConvertedFails() {
        // An empty rule gives the filter 1 = 1, which matches every row.
        assertEquals("1 = 1", WarnQFilterBuildUtils.getWarnDataFilterQFilters("", java.util.List.of(), java.util.List.of()).toString());
        // Malformed JSON surfaces as fastjson's JSONException rather than as a KDBizException.
        assertThrows(JSONException.class, () -> WarnQFilterBuildUtils.getWarnDataFilterQFilters("{not json", java.util.List.of(), java.util.List.of()));
        // A date value with only a year and a month cannot be converted. It is reported with the
        // message 日期类型转换错误.
        String rule = "{\"conditionExpressStr\":\"T01\",\"conditionList\":[" + condition("ctr.enddate", "less_than", "2027-03", "date") + "]}";
        assertEquals("日期类型转换错误。", assertThrows(KDBizException.class,
                () -> WarnQFilterBuildUtils.getWarnDataFilterQFilters(rule, java.util.List.of(), java.util.List.of())).getMessage());
    }

    @Test
    void aPropertyOfTheMainEntityLosesOnlyItsAliasPrefix() {
        WarnJoinEntityBo main = new WarnJoinEntityBo();
        main.setType("main");
        main.setEntityAlias("e");
        String rule = "{\"conditionExpressStr\":\"T01\",\"conditionList\":[" + condition("e.dept", "equal", "Sales", "string") + "]}";
        // A join entity of type main with alias e strips e. from e.dept, leaving the bare property
        // dept.
        assertEquals("dept", WarnQFilterBuildUtils.getWarnDataFilterQFilters(rule, java.util.List.of(main), java.util.List.of()).getProperty());
    }
}
