/*
 * Evaluates user-defined calculated columns row by row and appends their results after the source
 * fields. At construction it builds the result meta, which is the source fields followed by one
 * field per calFieldList entry in list order. It also records which referenced source fields are
 * enum-like entity properties that need conversion. map then copies the source values by alias and
 * gathers each formula's referenced values into a parameter map. It parses each formula only once
 * through exprCache and evaluates it via ReportFunctionExecuteByCache, using the lruCache shared
 * across rows.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query.function;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.util.QueryEntityUtil;

/**
 * @Description: 根据自定义计算列的全路径公式，计算列值
 */
@ExcludeFromJacocoGeneratedReport
public class UserCalcFieldMap extends MapFunction {
    private static final long serialVersionUID = -2482848028357790158L;

    /**
     * 计算列字段
     */
    private List<HRComplexObjFieldInfo> calFieldList;

    /**
     * 特殊字段的转换集合
     */
    private final Map<String, DynamicProperty> transferFieldMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 公式计算缓存
     */
    private RptLRUCache<String, Object> lruCache = new RptLRUCache<>(5000);

    /**
     * Parsed expressions keyed by formula text, filled lazily by getExpr so that each distinct
     * formula is parsed once per instance.
     */
    private final Map<String, Expr> exprCache = new HashMap<>(16);

    /**
     * 缓存封装
     */
    private final ReportFunctionExecuteByCache reportFunctionExecuteByCache;

    /**
     * 转换后的全元数据
     */
    private RowMeta resultRowMeta;
    /**
     * 转换前的元数据
     */
    private RowMeta sourceRowMeta;
    // 主实体
    private String mainEntityNumber;
    // 关联实体集合
    private Map<String, String> relEntityMap;
    // 转换前字段集合
    private Field[] sourceFields;

    private HRComplexObjContext context;

    /**
     * @param calFieldList     计算字段列表
     * @param sourceRowMeta    转换前元数据
     * @param mainEntityNumber 主实体
     * @param relEntityMap     关联实体集合
     * @param allFields        全部字段
     * @param context          上下文
     */
    public UserCalcFieldMap(List<HRComplexObjFieldInfo> calFieldList, RowMeta sourceRowMeta,
                            String mainEntityNumber, Map<String, String> relEntityMap,
                            List<HRComplexObjFieldInfo> allFields,
                            HRComplexObjContext context) {
        this.calFieldList = calFieldList;
        this.sourceRowMeta = sourceRowMeta;
        // Runs before the remaining fields are assigned, and reads only calFieldList and
        // sourceRowMeta, which are set just above.
        this.resultRowMeta = this.getResultRowMeta();

        this.mainEntityNumber = mainEntityNumber;
        this.relEntityMap = relEntityMap;
        this.sourceFields = this.sourceRowMeta.getFields();
        this.reportFunctionExecuteByCache = new ReportFunctionExecuteByCache(context, allFields);
        this.context = context;
        // Must come last, since it reads sourceFields, mainEntityNumber and relEntityMap.
        initConvertFullField();
    }

    /**
     * 基础字段特殊标识的转换集合
     *
     */
    private void initConvertFullField() {
        // Only references that name a source column are examined; aliases absent from the source
        // get no conversion entry.
        Set<String> existsKey = Arrays.stream(sourceFields).map(Field::getAlias).collect(Collectors.toSet());
        for (int i = 0; i < calFieldList.size(); i++) {

            HRComplexObjFieldInfo fieldInfo = calFieldList.get(i);

            Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
            for (String key : refFieldAliasSet) {
                if (!existsKey.contains(key)) {
                    continue;
                }
                // 获取引用字段的动态属性
                DynamicProperty property = new EntityPropParseUtil().getDynamicProperty(mainEntityNumber, relEntityMap, key);
                //校验字段特殊性
                if (property != null && QueryEntityUtil.checkEntityEnumProp(property)) {
                    // Keyed by alias, so a field referenced by several calculated columns ends up
                    // with one entry.
                    transferFieldMap.put(key, property);
                }
            }
        }

    }

    /**
     * @param row 源数据行
     * @return 追加计算列值后的新行
     */
    @Override
    public Object[] map(Row row) {

        // Source fields plus one slot per calculated field, in the same order as getResultRowMeta.
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        // 赋值基础字段值
        for (int i = 0; i < sourceFields.length; i++) {
            newRow[i] = row.get(sourceFields[i].getAlias());
        }
        //求计算列的值
        Set<String> existsKey = Arrays.stream(sourceFields).map(Field::getAlias).collect(Collectors.toSet());

        // Slot i evaluates calFieldList entry (i minus the source field count). With 4 source
        // fields, slot 4 evaluates the first calculated field.
        for (int i = sourceFields.length; i < newRow.length; i++) {

            HRComplexObjFieldInfo fieldInfo = calFieldList.get(i - sourceFields.length);
            String formula = fieldInfo.getFullPath();
            Expr expr = getExpr(formula);
            Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
            // 参数映射
            Map<String, Object> paramMap = new HashMap<>(16);
            for (String key : refFieldAliasSet) {
                Object fieldValue = null;
                // A referenced alias that is not a source column still gets a key in paramMap,
                // with a null value.
                if (existsKey.contains(key)) {
                    if (transferFieldMap.containsKey(key)) {
                        // Enum-like properties are converted through QueryEntityUtil with the
                        // context before evaluation; other values pass through as read from the
                        // row.
                        fieldValue = QueryEntityUtil.getEntityProp(transferFieldMap.get(key),
                                row.get(key), null, context);
                    } else {
                        fieldValue = row.get(key);
                    }
                }
                paramMap.putIfAbsent(key, fieldValue);
            }

            // Evaluates through the shared LRU cache, passing the formula text, its parsed
            // expression and this row's parameters.
            Object value = this.reportFunctionExecuteByCache.getFormulaVal(this.lruCache, formula, expr, paramMap);

            if (value != null) {
                // Results are stored as strings whatever the declared field type. A long array
                // becomes its bracketed list, so {1, 2} gives "[1, 2]"; other objects use
                // toString, and null stays null.
                if (value instanceof long[]) {
                    long[] longValue = (long[]) value;
                    newRow[i] = Arrays.toString(longValue);
                } else {
                    newRow[i] = value.toString();
                }
            } else {
                newRow[i] = null;
            }
        }

        return newRow;
    }

    private Expr getExpr(String formula) {
        Expr expr = exprCache.get(formula);
        if (expr == null) {
            expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
            exprCache.put(formula, expr);
        }
        return expr;
    }


    /**
     * 获取结果的row meta
     *
     * @return 源字段加计算字段的元数据
     */
    @Override
    public final RowMeta getResultRowMeta() {

        Field[] sourceFields = sourceRowMeta.getFields();
        // Arrays.copyOf keeps the source fields at the front and pads the array with nulls for the
        // loop to fill.
        Field[] resultFields = Arrays.copyOf(sourceFields, sourceFields.length + calFieldList.size());

        for (int i = sourceFields.length; i < resultFields.length; i++) {
            HRComplexObjFieldInfo fieldInfo = calFieldList.get(i - sourceFields.length);
            String alias = fieldInfo.getAlias();
            // Each calculated field is named by its alias and typed by converting its data type
            // with AlgoDataTypeTransUtil.
            Field field = new Field(alias, AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType()));
            resultFields[i] = field;
        }
        return new RowMeta(resultFields);

    }

}
