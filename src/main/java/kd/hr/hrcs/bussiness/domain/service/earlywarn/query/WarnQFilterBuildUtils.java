/*
 * Turns warning-scheme settings into ORM query filters (QFilter). There are three kinds of input:
 * a JSON rule condition plus its query fields, an advanced-condition calculated field, and the
 * JSON must-condition list stored on a scheme object. For a rule condition, condition2QFilter
 * builds one QFilter per condition; date-range operators are delegated to date2QFilter. Each
 * filter's property and values are encoded, turned into a string and pasted into the condition
 * expression. The expression is parsed back with QFilter.of, then decoded. Properties that are not
 * query-field aliases are then rewritten to entity-relative paths. The only state shared by these
 * calls is a per-call list of date parameters that the decoding step uses to turn values back into
 * dates.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.ComplexConstant;
import kd.hr.hbp.business.service.labelandreport.RuleOperatorEnum;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnSchemeBizObjMustConditionBo;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static. The two lookup tables are filled once in the static initializer and only
 * read afterwards.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnQFilterBuildUtils implements WarningSceneConstants {

    private static final Log LOG = LogFactory.getLog(WarnQFilterBuildUtils.class);
    /**
     * Maps a rule operator value to the comparison text passed to QFilter; condition2QFilter uses
     * it only in its final default branch.
     */
    private static final Map<String, String> OPERATOR_MAP = Maps.newHashMapWithExpectedSize(16);
    /**
     * Rule operator values that describe a date range relative to today; any condition using one
     * of these is routed to date2QFilter instead of a literal comparison.
     */
    private static final List<String> DATE_LIST = Lists.newArrayListWithCapacity(20);

    private static final String VALUE_TYPE_OF_FIELD = "1";//参数值类型为字段

    static {
        // DEFAULT maps to "=", so a condition whose operator is DEFAULT becomes a plain equality.
        OPERATOR_MAP.put(RuleOperatorEnum.LESS_THAN.getValue(), "<");
        OPERATOR_MAP.put(RuleOperatorEnum.GREATER_THAN.getValue(), ">");
        OPERATOR_MAP.put(RuleOperatorEnum.LESS_OR_EQUAL.getValue(), "<=");
        OPERATOR_MAP.put(RuleOperatorEnum.GREATER_OR_EQUAL.getValue(), ">=");
        OPERATOR_MAP.put(RuleOperatorEnum.EQUAL.getValue(), "=");
        OPERATOR_MAP.put(RuleOperatorEnum.NOT_EQUAL.getValue(), "!=");
        OPERATOR_MAP.put(RuleOperatorEnum.IS_NULL.getValue(), "is null");
        OPERATOR_MAP.put(RuleOperatorEnum.IS_NOT_NULL.getValue(), "is not null");
        OPERATOR_MAP.put(RuleOperatorEnum.DEFAULT.getValue(), "=");

        // 日期区间类运算符
        DATE_LIST.add(RuleOperatorEnum.TODAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.LESS_OR_EQUALS_TODAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.GREATER_OR_EQUALS_TODAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.YESTERDAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.TOMORROW.getValue());
        DATE_LIST.add(RuleOperatorEnum.THIS_WEEK.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST_WEEK.getValue());
        DATE_LIST.add(RuleOperatorEnum.NEXT_WEEK.getValue());
        DATE_LIST.add(RuleOperatorEnum.THIS_MONTH.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST_MONTH.getValue());
        DATE_LIST.add(RuleOperatorEnum.NEXT_MONTH.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST3MONTH.getValue());
        DATE_LIST.add(RuleOperatorEnum.NEXT3MONTH.getValue());
        DATE_LIST.add(RuleOperatorEnum.THIS_QUARTER.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST_QUARTER.getValue());
        DATE_LIST.add(RuleOperatorEnum.NEXT_QUARTER.getValue());
        DATE_LIST.add(RuleOperatorEnum.THIS_YEAR.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST_YEAR.getValue());
        DATE_LIST.add(RuleOperatorEnum.NEXT_YEAR.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST1MONTH.getValue());
        DATE_LIST.add(RuleOperatorEnum.NEXT1MONTH.getValue());
        DATE_LIST.add(RuleOperatorEnum.LESS_TODAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.GREATER_TODAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST3DAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST7DAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST15DAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.LAST60DAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.THIS_MONTH_TO_DAY.getValue());
        DATE_LIST.add(RuleOperatorEnum.THIS_YEAR_TO_DAY.getValue());
    }

    /**
     * 构建预警方案过滤方案qFilter
     */
    public static QFilter getWarnDataFilterQFilters(String dataFilterStr, List<WarnJoinEntityBo> joinEntityBos,
                                                    List<WarnQueryFieldBo> queryFieldBos) {
        // Any exception thrown while parsing or converting is logged and rethrown, so the query
        // fails instead of matching everything. An empty filter string falls through to the
        // match-everything filter. A null filter is returned when the condition list is empty.
        try {

            if (HRStringUtils.isNotEmpty(dataFilterStr)) {
                // Alias of the join entity whose type is "main". It stays null when no join entity
                // has that type, and then only non-main rewriting applies in
                // checkAndChangeHRFilterProperty.
                String mainEntity = null;
                for (WarnJoinEntityBo joinEntityBo : joinEntityBos) {
                    if ("main".equals(joinEntityBo.getType())) {
                        mainEntity = joinEntityBo.getEntityAlias();
                        break;
                    }
                }
                // The query fields are re-serialised to JSON because condition2QFilter4HRReport
                // takes them as a JSON string.
                QFilter qFilter = condition2QFilter4HRReport(dataFilterStr, JSONArray.toJSONString(queryFieldBos));
                // The set of field aliases marks properties that already name a query field, so
                // the rewrite step leaves them unchanged.
                Set<String> queryFieldAlias = queryFieldBos.stream().map(QueryFieldCommonBo::getFieldAlias).collect(
                    Collectors.toSet());
                return checkAndChangeHRFilterProperty(qFilter, mainEntity, queryFieldAlias);
            }
        } catch (Exception e) {
            LOG.error("error:", e);
            throw e;
        }
        // "1=1" is returned so callers can always AND the result without a null check on this
        // path.
        return QFilter.of("1=1");
    }

    /**
     * 构建预警方案高级条件过滤qFilter
     */
    public static QFilter getWarnAdConditionQFilter(WarnCalFieldBo adConditionCalField) {
        // A null calculated field means no advanced condition, giving the match-everything filter.
        if (adConditionCalField != null) {
            try {
                // The calculated field is taken to hold a boolean, and rows pass when it is true.
                // A failure while building the filter is logged and yields "1=1".
                return new QFilter(adConditionCalField.getFieldNumber(), "=", true);
            } catch (Exception e) {
                LOG.error("error:", e);
            }
        }
        return QFilter.of("1=1");
    }

    /**
     * 构建预警方案必过条件qFilter
     */
    public static QFilter getWarnSchemeMustConditionQFilter(DynamicObject schemeDy) {
        // Must conditions are stored as a JSON array on the scheme object. Each entry ANDs one
        // equality or "in" clause onto the "1 = 1" seed filter.
        String mustConditionStr = schemeDy.getString("mustconditiondata");
        QFilter startFilter = QFilter.of("1 = 1");
        if (HRStringUtils.isEmpty(mustConditionStr)) {
            return startFilter;
        }
        List<WarnSchemeBizObjMustConditionBo> mustConditionBos = JSONArray.parseArray(mustConditionStr, WarnSchemeBizObjMustConditionBo.class);
        for (WarnSchemeBizObjMustConditionBo mustConditionBo : mustConditionBos) {
            String fieldAlias = mustConditionBo.getFieldAlias();
            String complexType = mustConditionBo.getComplexType();
            String dataType = mustConditionBo.getDataType();
            // For base-data, admin-org and historical base-data fields the comparison moves to the
            // id. For example, an alias "org.name" becomes "org.id", and the values are parsed
            // with the base-data id type when one is given.
            if (FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)) {
                fieldAlias = removeBaseDataKey(fieldAlias) + ".id";
                // 基础资料需用ID类型进行查询
                dataType = mustConditionBo.getBaseDataIdType() != null ? mustConditionBo.getBaseDataIdType() : dataType;
            }
            String value = mustConditionBo.getValue();
            // "All" means no restriction for this field, so no clause is added.
            if ("All".equals(value)) {
                continue;
            }
            // Values are comma-separated. A value of "12,15" gives two ids and therefore an "in"
            // clause, while "12" gives a single "=" clause.
            String[] ids = value.split(",");
            List<Object> filterValue;
            // Each piece is converted to the Java type of the field. A piece that does not parse,
            // such as "abc" for LONG, throws a NumberFormatException out of this method.
            switch (DataTypeEnum.of(dataType)) {
                case LONG:
                    filterValue = Arrays.stream(ids).map(Long::parseLong).collect(Collectors.toList());
                    break;
                case BOOLEAN:
                    // BOOLEAN accepts "1"/"0" as well as anything Boolean.parseBoolean
                    // understands; any other text becomes false.
                    filterValue = Arrays.stream(ids).map(
                            id -> {
                                if ("1".equals(id)) {
                                    return true;
                                } else if ("0".equals(id)) {
                                    return false;
                                }
                                return Boolean.parseBoolean(id);
                            }
                    ).collect(Collectors.toList());
                    break;
                case DATETIME:
                    // DATETIME pieces are read as epoch milliseconds, not as formatted dates.
                    filterValue = Arrays.stream(ids).map(Long::parseLong).map(Date::new).collect(Collectors.toList());
                    break;
                case BIGDECIMAL:
                    filterValue = Arrays.stream(ids).map(BigDecimal::new).collect(Collectors.toList());
                    break;
                case INTEGER:
                    filterValue = Arrays.stream(ids).map(Integer::parseInt).collect(Collectors.toList());
                    break;
                default:
                    filterValue = Arrays.stream(ids).collect(Collectors.toList());
            }
            // A single value uses "=" and several values use "in" with an Object array. An empty
            // piece from a trailing comma is dropped by String.split, so "5," still counts as one
            // value.
            if (filterValue.size() == 1) {
                startFilter.and(new QFilter(fieldAlias, "=", filterValue.get(0)));
            } else {
                startFilter.and(new QFilter(fieldAlias, "in", filterValue.toArray()));
            }
        }
        return startFilter;
    }

    /**
     * 转换不在查询字段别名中的属性：主实体去掉实体别名前缀，其它实体在多于两段时去掉第二段，并递归处理嵌套过滤条件
     */
    private static QFilter checkAndChangeHRFilterProperty(QFilter qFilter, String mainEntityAlias, Set<String> queryFieldAlias) {
        // Rewrites properties in place for this filter and every nested filter, and returns the
        // same instance. A null input comes back as null.
        if (qFilter == null) {
            return null;
        }
        String property = qFilter.getProperty();
        // Properties that already match a query-field alias are left as they are; only raw entity
        // paths are rewritten.
        if (!queryFieldAlias.contains(property)) {
            String[] splitKeys = property.split("\\.");
            String entityAlias = splitKeys[0];
            if (entityAlias.equals(mainEntityAlias)) {
                // Properties on the main entity lose their alias prefix. With main alias "m",
                // "m.name" becomes "name"; only the leading prefix goes.
                property = StringUtils.removeStart(property, entityAlias + ".");
            } else {
                // Paths on other entities with more than two segments lose their second segment.
                // Two-segment paths pass through unchanged. For example, "p.org.name" splits into
                // [p, org, name], blanks "org", and rebuilds as "p.name"; "p.a.b.c" becomes
                // "p.b.c".
                if (splitKeys.length > 2) {
                    splitKeys[1] = "";
                }
                StringBuilder propertyBuilder = new StringBuilder();
                for (int index = 0; index < splitKeys.length; index++) {
                    String splitKey = splitKeys[index];
                    if (HRStringUtils.isNotEmpty(splitKey)) {
                        propertyBuilder.append(splitKey);
                        // A dot goes after every non-empty segment except the last array element.
                        // Since only index 1 is ever blanked and it is never last when length
                        // exceeds 2, no doubled or trailing dot appears.
                        if (index != splitKeys.length - 1) {
                            // 非最后元素需要补充分隔符.
                            propertyBuilder.append('.');
                        }
                    }
                }
                property = propertyBuilder.toString();
            }
            qFilter.__setProperty(property);
        }
        // Nested filters created by and/or carry their own properties, so each one is rewritten
        // recursively. The return values are ignored because the rewrite is done in place.
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            checkAndChangeHRFilterProperty(nestFilter, mainEntityAlias, queryFieldAlias);
        }
        return qFilter;
    }

    /**
     * 将预警方案筛选器转变成qFilter
     */
    public static QFilter condition2QFilter4HRReport(String conditionJson, String queryFieldBoJson) {
        // The condition JSON supplies the list of single conditions and an expression string that
        // combines them by placeholder. An empty list returns null instead of a filter.
        RuleConditionInfo ruleConditionInfo = JSONObject.parseObject(conditionJson, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        // 记录日期类型的字段
        List<String> dateParamList = new ArrayList<>(conditionList.size());
        List<QueryFieldCommonBo> queryFieldBos = JSONArray.parseArray(queryFieldBoJson, QueryFieldCommonBo.class);
        // 组合表达式中以T01、T02等占位各条件
        String expressStr = ruleConditionInfo.getConditionExpressStr();
        for (int i = 0; i < conditionList.size(); i++) {
            // Conditions are handled in list order, and the i-th condition fills the (i+1)-th
            // placeholder.
            QFilter qFilter = condition2QFilter(conditionList.get(i), queryFieldBos, dateParamList);
            // 转成字符串前对属性和值进行编码，解析后再还原
            encodeQFilter(qFilter);
            // Encoding must happen before toString, because the string form is re-parsed by
            // QFilter.of below and the encoded text is what reaches the parser.
            String filterStr = qFilter.toString();
            //替换expressStr中的T0i
            String placeholder = (i < 9) ? ("T0" + (i + 1)) : ("T" + (i + 1));
            // The placeholder is zero-padded only below ten: i=0 gives "T01", i=8 gives "T09" and
            // i=9 gives "T10". Every occurrence of the placeholder in the expression is replaced.
            expressStr = expressStr.replace(placeholder, filterStr);
        }
        // The whole expression, now holding the string forms of all conditions joined by the
        // user's logic, is parsed once and then decoded back to real properties and values.
        return decodeQFilter(QFilter.of(expressStr), dateParamList);
    }

    /**
     * 参数编码：
     * 1、_替换为ENCODE_ENCODE
     * 2、δ替换为__
     */
    private static void encodeQFilter(QFilter qFilter) {
        String property = qFilter.getProperty();
        // Underscores are encoded first, so the "__" inserted in the next step for δ cannot be
        // mistaken for an encoded underscore. For example, "a_b" becomes "aENCODE_ENCODEb" and
        // "xδy" becomes "x__y".
        if (property.contains("_")) {
            property = property.replaceAll("_", "ENCODE_ENCODE");
        }
        if (property.contains("δ")) {
            property = property.replaceAll("δ", "__");
        }
        qFilter.__setProperty(property);
        // 字符串值中包含空值标记时进行编码
        if (qFilter.getValue() instanceof String) {
            String value = qFilter.getValue().toString();
            // Only String values are touched. Any occurrence of the empty-value marker inside them
            // is replaced with ENCODE_EMPTY so that the marker survives the round trip through
            // text.
            if (value.contains(QEmptyValue.value.toString())) {
                qFilter.__setValue(value.replaceAll(QEmptyValue.value.toString(), ComplexConstant.ENCODE_EMPTY));
            }
        }
        // Nested filters are encoded recursively so that every part of an and/or chain is covered
        // before toString is called.
        List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
        if (!CollectionUtils.isEmpty(nestList)) {
            for (QFilter.QFilterNest qFilterNest : nestList) {
                encodeQFilter(qFilterNest.getFilter());
            }
        }
    }

    /**
     * 将编码的property变回原有值
     */
    private static QFilter decodeQFilter(QFilter qFilter, List<String> dateParamList) {
        String property = qFilter.getProperty();
        // Decoding runs in the reverse order of encoding. "__" goes back to δ first, and only then
        // does ENCODE_ENCODE go back to "_", so the underscores restored in the second step are
        // not turned into δ.
        if (property.contains("_")) {
            property = property.replaceAll("__", "δ");
            property = property.replaceAll("ENCODE_ENCODE", "_");
        }
        qFilter.__setProperty(property);
        // 还原字符串值中的空值标记
        if (qFilter.getValue() instanceof String) {
            String value = qFilter.getValue().toString();
            // A value that is exactly the empty-value marker text becomes the QEmptyValue object
            // again. A value that only contains the encoded marker gets the marker text restored
            // inside the string.
            if (value.equals(QEmptyValue.value.toString())) {
                qFilter.__setValue(QEmptyValue.value);
            } else if (value.contains(ComplexConstant.ENCODE_EMPTY)) {
                qFilter.__setValue(value.replaceAll(ComplexConstant.ENCODE_EMPTY, QEmptyValue.value.toString()));
            }
            //日期字段的值重新解析为日期
            if (dateParamList.contains(property)){
                // The value is re-parsed as a yyyy-MM-dd date only when the decoded property was
                // recorded as a date parameter. If parsing fails, the string value is kept.
                try {
                    qFilter.__setValue(HRDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
                } catch (ParseException e) {}
            }
        }
        // The nested filters of the re-parsed expression are decoded recursively, using the same
        // date parameter list.
        List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
        if (!CollectionUtils.isEmpty(nestList)) {
            for (QFilter.QFilterNest qFilterNest : nestList) {
                decodeQFilter(qFilterNest.getFilter(), dateParamList);
            }
        }
        return qFilter;
    }

    /**
     * Builds one QFilter from a single rule condition. It maps the filter parameter and any
     * field-valued right side to query-field aliases, records date parameters in the shared list,
     * and picks the filter shape from the operator and the parameter and value types.
     */
    @ExcludeFromJacocoGeneratedReport
    private static QFilter condition2QFilter(ConditionInfo conditionInfo, List<QueryFieldCommonBo> queryFieldBos, List<String> dateParamList) {
        String param = conditionInfo.getParam();
        String opt = conditionInfo.getOperators();
        String value = conditionInfo.getValue();
        String paramType = conditionInfo.getParamType();
        // 右侧值的类型 1：字段
        String valueType = conditionInfo.getValueType();
        // Boolean literals are stored as 1/0 before comparison, so "true" is compared as "1".
        if (ParamTypeEnum.BOOLEAN.getValue().equals(conditionInfo.getValueDataType()) && "true".equals(value)) {
            value = "1";
        }
        if (ParamTypeEnum.BOOLEAN.getValue().equals(conditionInfo.getValueDataType()) && "false".equals(value)) {
            value = "0";
        }
        //当右侧值为字段时转换为字段别名
        if (isValueTypeOfField(valueType)) {
            // A right-hand field reference is replaced by the alias of the matching query field.
            // The loop does not break, so if several fields match, the last one wins, and an
            // unmatched value is kept as is.
            for (QueryFieldCommonBo queryFieldCommonBo : queryFieldBos) {
                if (queryFieldCommonBo.getHRFilterParam().equals(value)) {
                    value = queryFieldCommonBo.getFieldAlias();
                }
            }
            //加上字段比较的标记
            value = "KEY_FILTER_FIELD_EQUALS_TAG_" + value;
        }
        // The left parameter goes through the same alias lookup. The alias must be resolved before
        // the date list is updated, because decodeQFilter compares against the alias.
        for (QueryFieldCommonBo queryFieldCommonBo : queryFieldBos) {
            if (queryFieldCommonBo.getHRFilterParam().equals(param)) {
                param = queryFieldCommonBo.getFieldAlias();
            }
        }
        QFilter qf;
        // Relative-date operators ignore the condition value completely; the range comes only from
        // the current date.
        if (DATE_LIST.contains(opt)) {
            dateParamList.add(param);
            qf = date2QFilter(param, opt);
        } else {
            if (RuleOperatorEnum.STARTS_WITH.getValue().equals(opt)) {
                // When the right side is a field, the tagged field value is passed as the pattern
                // without wildcards. Only literal values get the trailing "%".
                if (isValueTypeOfField(valueType)) {
                    qf = new QFilter(param, "like", value);
                } else {
                    qf = new QFilter(param, "like", value + "%");
                }
            } else if (RuleOperatorEnum.ENDS_WITH.getValue().equals(opt)) {
                // 以**结尾的为like %+value
                if (isValueTypeOfField(valueType)) {
                    qf = new QFilter(param, "like", value);
                } else {
                    qf = new QFilter(param, "like", "%" + value);
                }
            } else if (RuleOperatorEnum.IS_NULL.getValue().equals(opt)) {
                // For a base-data parameter, "is null" matches when either the parameter itself or
                // its id is empty. For example, "org.name" also checks "org.id".
                if (isBaseData(paramType)) {
                    qf = new QFilter(param, "=", QEmptyValue.value).or(new QFilter(removeBaseDataKey(param) + ".id", "=", QEmptyValue.value));
                } else {
                    qf = new QFilter(param, "=", QEmptyValue.value);
                }
            } else if (RuleOperatorEnum.IS_NOT_NULL.getValue().equals(opt)) {
                // 非日期字段同时排除空字符串和空格
                if (ParamTypeEnum.DATE.getValue().equals(paramType)) {
                    qf = new QFilter(param, "is not null", null);
                } else {
                    qf = new QFilter(param, "is not null", null).and(new QFilter(param, "!=", "")).and(new QFilter(param, "!=", " "));
                }
            } else if (RuleOperatorEnum.CONTAINS.getValue().equals(opt)) {
                // 包含的为like %%
                if (isValueTypeOfField(valueType)) {
                    qf = new QFilter(param, "like", value);
                } else {
                    qf = new QFilter(param, "like", "%" + value + "%");

                }
            } else if (RuleOperatorEnum.NOT_CONTAINS.getValue().equals(opt)) {
                // For base data, "not contains" also keeps rows whose field is empty, via an OR
                // with an empty-value check.
                if (isBaseData(paramType)) {
                    if (isValueTypeOfField(valueType)) {
                        qf = new QFilter(param, "not like", value).or(new QFilter(param, "=", QEmptyValue.value));
                    } else {
                        qf = new QFilter(param, "not like", "%" + value + "%").or(new QFilter(param, "=", QEmptyValue.value));
                    }
                } else {
                    if (isValueTypeOfField(valueType)) {
                        qf = new QFilter(param, "not like", value);
                    } else {
                        qf = new QFilter(param, "not like", "%" + value + "%");
                    }
                }
            } else if (RuleOperatorEnum.IN.getValue().equals(opt)) {
                // "in" on base data compares ids, so "org.name" becomes "org.id" and the listed
                // values are expected to be ids.
                if (isBaseData(paramType)) {
                    param = removeBaseDataKey(param) + ".id";
                }

                if (isValueTypeOfField(valueType)) {
                    qf = new QFilter(param, "in", value);
                } else if (ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getValueDataType())) {
                    // NUMBER values are split on commas and parsed as Long. For example, "1,2"
                    // gives [1L, 2L], and a decimal such as "1.5" throws a NumberFormatException.
                    qf = new QFilter(param, "in", Arrays.stream(value.split(",")).map(Long::parseLong).collect(Collectors.toList()));
                } else {
                    // Other literal values are passed as a String array split on commas.
                    qf = new QFilter(param, "in", value.split(","));
                }
            } else if (RuleOperatorEnum.NOT_IN.getValue().equals(opt)) {
                if (isBaseData(paramType)) {
                    param = removeBaseDataKey(param) + ".id";
                }

                if (isValueTypeOfField(valueType)) {
                    qf = new QFilter(param, "not in", value);
                } else if (ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getValueDataType())) {
                    qf = new QFilter(param, "not in", Arrays.stream(value.split(",")).map(Long::parseLong).collect(Collectors.toList()));
                } else {
                    qf = new QFilter(param, "not in", value.split(","));
                }
            } else {
                //左侧参数为基础资料时比较id，右侧值为基础资料字段时同样比较id
                if (isBaseData(paramType)) {
                    // A base-data parameter is compared by id. When the right side is also a field
                    // ending in .name, .number or .empnumber, it is switched to its id, so for
                    // example "a.name = b.name" becomes "a.id = b.id".
                    param = removeBaseDataKey(param) + ".id";
                    if (isValueTypeOfField(valueType) && isValueBaseDataField(value)) {
                        value = removeBaseDataKey(value) + ".id";
                    }
                }
                if (isValueTypeOfField(valueType)) {
                    // Only operators present in OPERATOR_MAP get a comparison text here; the
                    // operators handled earlier never reach this branch.
                    qf = new QFilter(param, OPERATOR_MAP.get(opt), value);
                } else {
                    // 数值类型使用BigDecimal比较
                    if (ParamTypeEnum.NUMBER.getValue().equals(conditionInfo.getValueDataType())) {
                        // Numeric literals are compared as BigDecimal, so "10.50" keeps its scale,
                        // and non-numeric text throws a NumberFormatException.
                        qf = new QFilter(param, OPERATOR_MAP.get(opt), new BigDecimal(value));
                    } else if (ParamTypeEnum.DATE.getValue().equals(conditionInfo.getValueDataType())) {
                        try {
                            // The parameter is recorded before parsing. Decoding then re-parses
                            // this value as a date after the expression has been rebuilt from
                            // text.
                            dateParamList.add(param);
                            // 当左侧参数和右侧值为时间类型时转换
                            qf = new QFilter(param, OPERATOR_MAP.get(opt), HRDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
                        } catch (ParseException e) {
                            // An unparsable date aborts the whole conversion with a business
                            // exception rather than being skipped.
                            throw new KDBizException(ResManager.loadKDString("日期类型转换错误。", "HRFilterUtil_0", "hrmp-hbp-business", new Object[0]));
                        }
                    } else {
                        qf = new QFilter(param, OPERATOR_MAP.get(opt), value);
                    }
                }
            }
        }

        return qf;
    }

    /**
     * True only for the DYNAMICOBJECT parameter type, which triggers the id-based comparisons
     * above.
     */
    private static boolean isBaseData(String paramType) {
        return ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramType);
    }

    /**
     * Drops the text from the last dot onward, so "org.name" gives "org" and "a.b.c" gives "a.b".
     * A parameter with no dot makes lastIndexOf return -1, and substring then throws.
     */
    private static String removeBaseDataKey(String param) {
        return param.substring(0, param.lastIndexOf("."));
    }

    /**
     * 根据日期运算符构建日期区间过滤条件
     */
    @ExcludeFromJacocoGeneratedReport
    private static QFilter date2QFilter(String param, String opt) {
        // Every range is half-open, [start, end), and built from midnights in the system time
        // zone, so a whole day is covered without depending on time precision. "Today" is read
        // once per call.
        LocalDate date = LocalDate.now();
        // Days are numbered ISO style, with Monday as 1 and Sunday as 7.
        int dayOfWeek = date.getDayOfWeek().getValue();
        int year = date.getYear();
        // Calendar months map to quarters 1 to 4. For example, May (5) gives ceil(5/3.0) = 2 and
        // March (3) gives 1.
        int quarter = (int) Math.ceil(date.getMonthValue() / 3.0);
        Date startToDay = getStartTime(date);
        Date nextDayStartTime = getNextDayStartTime(date);

        // An operator not listed in the switch returns null. The callers only send operators that
        // are in DATE_LIST.
        switch (RuleOperatorEnum.getEnum(opt)) {
            case TODAY:
                return new QFilter(param, ">=", startToDay).and(new QFilter(param, "<", nextDayStartTime));
            case LESS_OR_EQUALS_TODAY:
                return new QFilter(param, "<", nextDayStartTime);
            case GREATER_OR_EQUALS_TODAY:
                return new QFilter(param, ">=", startToDay);
            case YESTERDAY:
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, -1L)).and(new QFilter(param, "<", startToDay));
            case TOMORROW:
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, 1L)).and(new QFilter(param, "<", HRDateTimeUtils.addDay(nextDayStartTime, 1L)));
            // On a Wednesday (dayOfWeek 3) the range starts at today minus 2 days, which is
            // Monday, and ends at tomorrow's midnight plus 4 days, which is the next Monday's
            // midnight.
            case THIS_WEEK:
                // 本周为周一到周末
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, 1 - dayOfWeek)).and(new QFilter(param, "<", HRDateTimeUtils.addDay(nextDayStartTime, 7 - dayOfWeek)));
            // On a Wednesday (3) the range starts at today minus 9 days, which is the previous
            // Monday, and ends at tomorrow's midnight minus 3 days, which is this Monday's
            // midnight.
            case LAST_WEEK:
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, -dayOfWeek - 6)).and(new QFilter(param, "<", HRDateTimeUtils.addDay(nextDayStartTime, -dayOfWeek)));
            // On a Wednesday (3) the range starts at today plus 5 days, which is next Monday, and
            // ends at tomorrow's midnight plus 11 days, which is the Monday after that.
            case NEXT_WEEK:
                return new QFilter(param, ">=", HRDateTimeUtils.addDay(startToDay, -dayOfWeek + 8)).and(new QFilter(param, "<", HRDateTimeUtils.addDay(nextDayStartTime, 14 - dayOfWeek)));
            case THIS_MONTH:
                // The range runs from the first of this month to the first of next month.
                // plusMonths handles the rollover, so December gives January 1 of the next year.
                return new QFilter(param, ">=", getStartTime(date.withDayOfMonth(1))).and(new QFilter(param, "<", getStartTime(date.plusMonths(1).withDayOfMonth(1))));
            case LAST_MONTH:
                return new QFilter(param, ">=", getStartTime(date.minusMonths(1).withDayOfMonth(1))).and(new QFilter(param, "<", getStartTime(date.withDayOfMonth(1))));
            case NEXT_MONTH:
                return new QFilter(param, ">=", getStartTime(date.plusMonths(1).withDayOfMonth(1))).and(new QFilter(param, "<", getStartTime(date.plusMonths(2).withDayOfMonth(1))));
            case LAST3MONTH:
                // The range runs from the same calendar day three months back through the end of
                // today, so today is included.
                return new QFilter(param, ">=", getStartTime(date.minusMonths(3))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case NEXT3MONTH:
                return new QFilter(param, ">=", getStartTime(date)).and(new QFilter(param, "<", getNextDayStartTime(date.plusMonths(3))));
            case THIS_QUARTER:
                // For the fourth quarter, quarter + 1 is 5, which getQuarterFirstDay maps to
                // January 1 of the next year.
                return new QFilter(param, ">=", getStartTime(getQuarterFirstDay(year, quarter))).and(new QFilter(param, "<", getStartTime(getQuarterFirstDay(year, quarter + 1))));
            case LAST_QUARTER:
                // In the first quarter, quarter - 1 is 0, which maps to October 1 of the previous
                // year, so the range is the previous year's fourth quarter.
                return new QFilter(param, ">=", getStartTime(getQuarterFirstDay(year, quarter - 1))).and(new QFilter(param, "<", getStartTime(getQuarterFirstDay(year, quarter))));
            case NEXT_QUARTER:
                // In the fourth quarter, quarter + 2 is 6, which falls through to April 1 of the
                // next year as the end of the range.
                return new QFilter(param, ">=", getStartTime(getQuarterFirstDay(year, quarter + 1))).and(new QFilter(param, "<", getStartTime(getQuarterFirstDay(year, quarter + 2))));
            case THIS_YEAR:
                return new QFilter(param, ">=", getStartTime(date.withDayOfYear(1))).and(new QFilter(param, "<", getStartTime(date.plusYears(1).withDayOfYear(1))));
            case LAST_YEAR:
                return new QFilter(param, ">=", getStartTime(date.plusYears(-1).withDayOfYear(1))).and(new QFilter(param, "<", getStartTime(date.withDayOfYear(1))));
            case NEXT_YEAR:
                return new QFilter(param, ">=", getStartTime(date.plusYears(1).withDayOfYear(1))).and(new QFilter(param, "<", getStartTime(date.plusYears(2).withDayOfYear(1))));
            case LAST1MONTH:
                // The range runs from the same day one month back up to today's midnight. Unlike
                // LAST3MONTH, today itself is excluded.
                return new QFilter(param, ">=", getStartTime(date.minusMonths(1))).and(new QFilter(param, "<", getStartTime(date)));
            case NEXT1MONTH:
                return new QFilter(param, ">=", getStartTime(date)).and(new QFilter(param, "<", getStartTime(date.plusMonths(1))));
            case LESS_TODAY:
                // "Before today" ends at today's midnight, and "after today" starts at tomorrow's
                // midnight, so neither includes today.
                return new QFilter(param, "<", getStartTime(date));
            case GREATER_TODAY:
                return new QFilter(param, ">=", getNextDayStartTime(date));
            case LAST3DAY:
                // The last-N-days ranges start N days back at midnight and end at tomorrow's
                // midnight. For example, LAST3DAY covers four calendar days including today.
                return new QFilter(param, ">=", getStartTime(date.plusDays(-3))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case LAST7DAY:
                return new QFilter(param, ">=", getStartTime(date.plusDays(-7))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case LAST15DAY:
                return new QFilter(param, ">=", getStartTime(date.plusDays(-15))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case LAST60DAY:
                return new QFilter(param, ">=", getStartTime(date.plusDays(-60))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case THIS_MONTH_TO_DAY:
                return new QFilter(param, ">=", getStartTime(date.withDayOfMonth(1))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            case THIS_YEAR_TO_DAY:
                return new QFilter(param, ">=", getStartTime(date.withDayOfYear(1))).and(new QFilter(param, "<", getNextDayStartTime(date)));
            default:
                return null;
        }
    }

    /**
     * Midnight of the given date in the time zone from KDDateUtils.getSysTimeZone, converted to a
     * Date.
     */
    private static Date getStartTime(LocalDate date) {
        return Date.from(date.atStartOfDay(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
    }

    /**
     * Midnight of the following day. Used as the exclusive end of a range that includes the given
     * day.
     */
    private static Date getNextDayStartTime(LocalDate date) {
        return Date.from(date.plusDays(1).atStartOfDay(KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
    }

    /**
     * Maps a quarter number to its first day. Values from 1 to 4 are quarters of the given year, 0
     * is the fourth quarter of the previous year and 5 is the first quarter of the next year.
     */
    @ExcludeFromJacocoGeneratedReport
    private static LocalDate getQuarterFirstDay(int year, int quarter) {
        // quarter == 0,为上一年第四季度第一天
        if (quarter == 0) {
            return LocalDate.of(year - 1, 10, 1);
        } else if (quarter == 1) {
            return LocalDate.of(year, 1, 1);
        } else if (quarter == 2) {
            return LocalDate.of(year, 4, 1);
        } else if (quarter == 3) {
            return LocalDate.of(year, 7, 1);
        } else if (quarter == 4) {
            return LocalDate.of(year, 10, 1);
        } else if (quarter == 5) {
            // 下一年第一季度
            return LocalDate.of(year + 1, 1, 1);
        }
        // Any other value, in practice 6 from quarter + 2 in the fourth quarter, gives April 1 of
        // the next year.
        return LocalDate.of(year + 1, 4, 1);
    }

    /**
     * 判断参数值类型是否为字段
     */
    private static boolean isValueTypeOfField(String valueType) {
        // Compares against the constant "1", so a null or any other value type is treated as a
        // literal.
        return VALUE_TYPE_OF_FIELD.equals(valueType);
    }

    /**
     * 判断右边值是否为基础资料字段，即以.name、.number、.empnumber结尾
     */
    private static boolean isValueBaseDataField(String fieldAlias) {
        // Only the alias suffix is checked. A null or empty alias returns false, and "emp.number"
        // returns true.
        if (HRStringUtils.isNotEmpty(fieldAlias) && (
                fieldAlias.endsWith(".name") || fieldAlias.endsWith(".number") || fieldAlias.endsWith(".empnumber")
        )) {
            return true;
        }
        return false;
    }

}
